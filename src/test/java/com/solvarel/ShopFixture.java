package com.solvarel;

import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.solvarel.base.ESClient;
import com.solvarel.base.ESStore;
import com.solvarel.base.ESStoreManager;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.experlog.base.ESServletRequest;

/** Opens stores as a web shop would, each over a fresh in-memory H2 database with the shipped schema. */
public final class ShopFixture
{
    private static int count_ = 0;

    private ShopFixture() {}

    /** Writes EShop.cfg (the general lines) and &lt;name&gt;.cfg (the store lines) and configures the manager. */
    public static File configure(String name, String[] general, String... store) throws Exception
    {
        File dir = Files.createTempDirectory("shop").toFile();
        StringBuilder g = new StringBuilder("default=" + name + "\n" + name + "=" + name + ".cfg\n");
        for (String line : general) g.append(line).append('\n');
        StringBuilder s = new StringBuilder("db.url=jdbc:h2:mem:" + name + (++count_)
            + ";DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM 'classpath:/solvarel-schema.sql'\n");
        for (String line : store) s.append(line).append('\n');
        Files.writeString(new File(dir, "EShop.cfg").toPath(), g);
        Files.writeString(new File(dir, name + ".cfg").toPath(), s);
        ServletConfig cfg = mock(ServletConfig.class);
        when(cfg.getInitParameter("SHOPDIR")).thenReturn(dir.getAbsolutePath());
        when(cfg.getInitParameter("SHOPCONFIG")).thenReturn("EShop.cfg");
        ESStoreManager.stores_.clear();
        new ESStoreManager().setGeneral(new Properties());
        ESStoreManager.adminStatus_ = true;
        ESStoreManager.configure(cfg);
        return dir;
    }

    /** A new store named name with the given store configuration lines. */
    public static ESStore store(String name, String... store) throws Exception
    {
        configure(name, new String[0], store);
        return ESStoreManager.getStore(name);
    }

    /** A new client of a new store, for one test. */
    public static ESClient client(String... store) throws Exception
    {
        return store("Shop", store).getClient(null, request());
    }

    /** A request with the given parameters (name, value, name, value...). */
    public static HttpServletRequest request(String... params)
    {
        return request(new Cookie[0], params);
    }

    public static HttpServletRequest request(Cookie[] cookies, String... params)
    {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < params.length; i += 2) m.put(params[i], params[i + 1]);
        HttpServletRequest req = mock(HttpServletRequest.class);
        when(req.getCookies()).thenReturn(cookies);
        when(req.getParameterNames()).thenAnswer(inv -> Collections.enumeration(m.keySet()));
        when(req.getParameter(org.mockito.ArgumentMatchers.anyString())).thenAnswer(inv -> m.get(inv.getArgument(0)));
        return req;
    }

    public static ESServletRequest esRequest(String... params)
    {
        return new ESServletRequest(request(params));
    }

    /** Runs statements on the client's database. */
    public static void sql(ESClient c, String... statements) throws Exception
    {
        for (String st : statements) c.updateDB(st);
    }

    /** The first value of a query on the client's database, null when it has no row. */
    public static String query(ESClient c, String q) throws Exception
    {
        Connection k = c.getConnection(null);
        try (Statement st = k.createStatement(); ResultSet rs = st.executeQuery(q)) {
            return rs.next() ? rs.getString(1) : null;
        } finally {
            c.closeConnection(k, null);
        }
    }
}
