-- Example products, loaded by the example store's database URL.
MERGE INTO EProduct(ProdId, Name, Price, Weight) KEY(ProdId) VALUES ('P1', 'Coffee mug', 8.5, 0.4);
MERGE INTO EProduct(ProdId, Name, Price, Weight) KEY(ProdId) VALUES ('P2', 'Tea pot', 32.0, 1.2);
MERGE INTO EProduct(ProdId, Name, Price, Weight) KEY(ProdId) VALUES ('P3', 'Spoon set', 12.0, 0.3);
