/*
 * Runs a store inside an embedded Jetty server on the loopback interface, with one servlet at
 * /shop. main sets the SHOPDIR and SHOPCONFIG init parameters and asks for the servlet to start
 * with the server, so init configures the store manager before the first request. Each GET looks
 * up the store and the client named by the client parameter. It may then add a product, with an
 * optional quantity, to that client's cart, and it prints the cart lines and the cart's price
 * attributes as plain text.
 */
package com.solvarel.example;

import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.base.ESStoreManager;
import com.solvarel.shop.ESCart;
import com.solvarel.shop.ESCartItem;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.util.Enumeration;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.eclipse.jetty.ee8.servlet.ServletContextHandler;
import org.eclipse.jetty.ee8.servlet.ServletHolder;
import org.eclipse.jetty.server.Server;

/**
 * The library in a servlet under embedded Jetty: GET /shop?client=ID&amp;add=PRODID&amp;qty=N
 * adds a product to the client's cart and answers the cart as plain text.
 */
public class ShopExample extends HttpServlet
{
    public void init() throws ServletException
    {
        ESStoreManager.configure(getServletConfig());
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
    {
        // The content type is set before getWriter is called, because the servlet API fixes the
        // writer's character encoding at that call.
        resp.setContentType("text/plain");
        PrintWriter out = resp.getWriter();
        try {
            ESStore store = ESStoreManager.getStore(null);
            ESClient client = store.getClient(req.getParameter("client"), req);
            // A null client means no session could be had, so the reply is 503 and the cart is
            // never touched.
            if (client == null) {
                resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
                out.println("no client: the store is full or closed");
                return;
            }
            ESCart cart = client.getCart();
            String add = req.getParameter("add");
            if (add != null) {
                // addItem returns the id of the new or matching cart line, and a qty parameter is
                // applied to that line. A qty that is not an integer throws NumberFormatException,
                // which the catch below turns into a 400 reply.
                String item = cart.addItem(add, null);
                if (req.getParameter("qty") != null)
                    cart.setQty(item, Integer.parseInt(req.getParameter("qty")));
            }
            out.println("client=" + client.getClientId());
            for (Enumeration en = cart.list(); en.hasMoreElements(); ) {
                ESCartItem it = (ESCartItem) en.nextElement();
                out.println(it.getProdId() + " " + it.getProdName() + " x" + it.getQty() + " = " + it.getLinePrice());
            }
            // Each attribute is read through the cart's get. A price that cannot be worked out,
            // such as a shipping cost outside every band, therefore ends in the catch below.
            for (String attr : new String[] {"BASEPRICE", "TAX", "SHIPPINGCOST", "TOTALPRICE"})
                out.println(attr + "=" + cart.get(attr));
        } catch (Exception e) {
            resp.setStatus(HttpServletResponse.SC_BAD_REQUEST);
            out.println("error: " + e.getMessage());
        }
    }

    /** Serves the example on 127.0.0.1, on the port given as first argument (8080 when none). */
    public static void main(String[] args) throws Exception
    {
        BasicConfigurator.configure();
        Logger.getRootLogger().setLevel(Level.INFO);
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Server server = new Server(new InetSocketAddress("127.0.0.1", port));
        ServletContextHandler context = new ServletContextHandler();
        ServletHolder holder = context.addServlet(ShopExample.class, "/shop");
        // The configuration directory is resolved against the working directory, so main expects
        // to be started from where example/conf lies.
        holder.setInitParameter("SHOPDIR", new File("example/conf").getAbsolutePath());
        holder.setInitParameter("SHOPCONFIG", "EShop.cfg");
        // Init order 0 makes Jetty create the servlet and call init at startup instead of on the
        // first request.
        holder.setInitOrder(0);
        server.setHandler(context);
        server.start();
        server.join();
    }
}
