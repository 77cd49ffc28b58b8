/*
 * Starts the value-added service in this JVM through ServerStarter.main, as its start command
 * would, and calls it by posting JSON to /vaservice. The tests share that one server and its data,
 * so balance and token checks read what earlier calls left; for example, cam-002's balance goes
 * down and back up across preDeductThenAck. Two cases build separate Spring contexts with stub
 * data access, and one runs a child JVM to check shutdown on SIGTERM.
 */
package com.jaltatia.cloud.vaservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.jaltatia.cloud.api.Request;
import com.jaltatia.cloud.api.Response;
import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.dal.api.DalResponse;
import com.jaltatia.cloud.dal.api.IDataAccessV1;
import com.jaltatia.cloud.dal.api.model.v1.cassandra.DeviceFactoryInfo;
import com.jaltatia.cloud.vaservice.dao.IDeviceAccountDAO;
import com.jaltatia.cloud.vaservice.dao.impl.DeviceAccountDAOImpl;
import com.jaltatia.cloud.vaservice.impl.VaServiceImpl;
import com.jaltatia.cloud.vaservice.server.ServerStarter;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * Starts the service as its start command does, on a port of its own, and calls it over HTTP.
 */
public class VaServiceTest {

    /**
     * Fixed so the tests can reach the server started in start; the SIGTERM test uses 18091 for
     * its own process.
     */
    private static final String PORT = "18090";

    @BeforeClass
    public static void start() {
        // Set before main so that the server it starts listens on this port.
        System.setProperty("rpc.port", PORT);
        ServerStarter.main(new String[0]);
    }

    /**
     * Sends the body as UTF-8 and returns the whole reply, or an empty string when the reply has
     * no body.
     */
    private static String post(String port, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/vaservice")
                .openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream reply = new ByteArrayOutputStream();
            for (int b; (b = in.read()) >= 0; ) {
                reply.write(b);
            }
            return reply.toString("UTF-8");
        }
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Wraps params in a request with id 1; a null params object leaves the key out, since
     * org.json's put drops null values.
     */
    private static JSONObject call(String method, JSONObject params) throws Exception {
        return new JSONObject(post(PORT, new JSONObject().put("id", 1).put("method", method).put("params", params)
                .toString()));
    }

    private static String errorOf(String method, String params) throws Exception {
        return call(method, params == null ? null : new JSONObject(params)).getString("errorCode");
    }

    /**
     * Asks for a single type and reads the first vaInfo entry; an unknown type reads -1, as
     * getVaBalanceFillsTheMonthFromTheLimits shows.
     */
    private static int balance(String deviceId, int type) throws Exception {
        JSONObject result = call("getVaBalance", new JSONObject().put("deviceId", deviceId)
                .put("type", new JSONArray().put(type))).getJSONObject("result");
        return result.getJSONArray("vaInfo").getJSONObject(0).getInt("balance");
    }

    private static String token(String deviceId) throws Exception {
        return call("checkVaBalance", new JSONObject().put("deviceId", deviceId)).getJSONObject("result")
                .getString("token");
    }

    /**
     * The pre call sends a type and the ack call sends an ack value, chosen by the pre prefix of
     * the method name.
     */
    private static String deduct(String method, String deviceId, String token, int typeOrAck) throws Exception {
        return errorOf(method, new JSONObject().put("deviceId", deviceId).put("from", "test").put("token", token)
                .put(method.startsWith("pre") ? "type" : "ack", typeOrAck).toString());
    }

    @Test
    public void getVaBalanceFillsTheMonthFromTheLimits() throws Exception {
        JSONObject response = call("getVaBalance", new JSONObject().put("deviceId", "cam-001"));
        assertEquals("ERROR_SUCCESS", response.getString("errorCode"));
        // With no type given, both types come back: type 1 with 3 and type 2 with 1.
        assertEquals("[{\"balance\":3,\"type\":1},{\"balance\":1,\"type\":2}]",
                response.getJSONObject("result").getJSONArray("vaInfo").toString());
        assertEquals(-1, balance("cam-001", 9));
        assertFalse(response.getJSONObject("result").has("token"));
    }

    @Test
    public void checkVaBalanceGivesATokenOnlyWithABalance() throws Exception {
        JSONObject result = call("checkVaBalance", new JSONObject().put("deviceId", "cam-001")).getJSONObject("result");
        // Tokens begin with local| and come with a tokenExpireIn of 300.
        assertTrue(result.getString("token").startsWith("local|"));
        assertEquals(300, result.getInt("tokenExpireIn"));
        // cam-003 has no balance, so vaInfo is empty and no token is given.
        result = call("checkVaBalance", new JSONObject().put("deviceId", "cam-003")).getJSONObject("result");
        assertEquals(0, result.getJSONArray("vaInfo").length());
        assertFalse(result.has("token"));
    }

    @Test
    public void checkVaTokenPassesOnce() throws Exception {
        String params = new JSONObject().put("token", token("cam-001")).toString();
        assertEquals("ERROR_SUCCESS", errorOf("checkVaToken", params));
        // A token passes once; using it again, or using an unknown token, reads as expired.
        assertEquals("ERROR_TOKEN_EXPIRED", errorOf("checkVaToken", params));
        assertEquals("ERROR_TOKEN_EXPIRED", errorOf("checkVaToken", "{\"token\":\"local|unknown\"}"));
    }

    @Test
    public void preDeductThenAck() throws Exception {
        String token = token("cam-002");
        // Pre-deducting one unit of type 1 takes cam-002 from 3 to 2, and the same token cannot
        // pre-deduct twice.
        assertEquals("ERROR_SUCCESS", deduct("preDeductVaBalance", "cam-002", token, 1));
        assertEquals(2, balance("cam-002", 1));
        assertEquals("ERROR_VA_PREDEDUCT_EXISTED", deduct("preDeductVaBalance", "cam-002", token, 1));
        // Ack 0 undoes the pre-deduction, bringing the balance back to 3, and clears it, so a
        // second ack finds nothing.
        assertEquals("ERROR_SUCCESS", deduct("ackDeductVaBalance", "cam-002", token, 0));
        assertEquals(3, balance("cam-002", 1));
        assertEquals("ERROR_VA_PREDEDUCT_NOT_FOUND", deduct("ackDeductVaBalance", "cam-002", token, 0));

        token = token("cam-002");
        assertEquals("ERROR_SUCCESS", deduct("preDeductVaBalance", "cam-002", token, 1));
        // Ack 1 keeps the deduction, so the balance stays at 2.
        assertEquals("ERROR_SUCCESS", deduct("ackDeductVaBalance", "cam-002", token, 1));
        assertEquals(2, balance("cam-002", 1));

        // cam-004 lacks enough balance and type 9 has none recorded; both calls reuse the token
        // issued for cam-002.
        assertEquals("ERROR_VA_BALANCE_NOT_ENOUGH", deduct("preDeductVaBalance", "cam-004", token, 1));
        assertEquals("ERROR_VA_BALANCE_NOT_FOUND", deduct("preDeductVaBalance", "cam-002", token, 9));
    }

    @Test
    public void requestChecks() throws Exception {
        // Request id 0 gets an empty reply body.
        assertEquals("", post(PORT, "{\"id\":0,\"method\":\"getVaBalance\",\"params\":{\"deviceId\":\"cam-001\"}}"));
        // An expireTime of 1 ms after the epoch has long passed, so the timeout comes back even
        // though the request has no params.
        assertEquals("ERROR_REQUEST_TIMEOUT", new JSONObject(post(PORT,
                "{\"id\":5,\"method\":\"getVaBalance\",\"expireTime\":1}")).getString("errorCode"));
        assertEquals("ERROR_METHOD_NOT_FOUND", errorOf(" ", "{}"));
        assertEquals("ERROR_METHOD_NOT_FOUND", errorOf("deleteVaBalance", "{}"));
        // A missing deviceId and absent params both read as missing params.
        assertEquals("ERROR_PARAMS_NOT_FOUND", errorOf("getVaBalance", "{}"));
        assertEquals("ERROR_PARAMS_NOT_FOUND", errorOf("getVaBalance", null));
        // A string where a number is expected, for either type or ack, reads as the wrong type.
        assertEquals("ERROR_PARAMS_WRONG_TYPE", errorOf("getVaBalance", "{\"deviceId\":\"cam-001\",\"type\":\"x\"}"));
        assertEquals("ERROR_PARAMS_WRONG_TYPE", errorOf("ackDeductVaBalance",
                "{\"deviceId\":\"cam-001\",\"token\":\"t\",\"ack\":\"yes\"}"));
        // Flips the shared flag directly, and the finally block restores it so later tests are
        // still served.
        ServerStarter.running = false;
        try {
            assertEquals("INTERNAL_ERROR_SERVER_IS_STOPPING", errorOf("getVaBalance", "{\"deviceId\":\"cam-001\"}"));
        } finally {
            ServerStarter.running = true;
        }
    }

    /**
     * Data access whose every method returns a DalResponse with code 500 and no data.
     */
    public static IDataAccessV1 failingDataAccess() {
        return (IDataAccessV1) Proxy.newProxyInstance(IDataAccessV1.class.getClassLoader(),
                new Class<?>[] {IDataAccessV1.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return new DalResponse<Object>(500, null);
                    }
                });
    }

    @Test
    public void dalErrorGivesServerInternalError() {
        // A second context that adds failing-dal.xml; the service bean is called directly, without
        // HTTP.
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext("vaservice-context.xml",
                "failing-dal.xml");
        Request request = new Request();
        request.setId(3);
        request.setMethod("checkVaToken");
        request.setParams(new JSONObject().put("token", "local|any"));
        Response response = context.getBean(VaServiceImpl.class).invoke(request);
        // A failed data call becomes ERROR_SERVER_INTERNAL_ERROR with no result.
        assertEquals(ErrorCode.ERROR_SERVER_INTERNAL_ERROR, response.getErrorCode());
        assertNull(response.getResult());
    }

    @Test
    public void statsAndLoggerLevelsOverJmx() throws Exception {
        call("getVaBalance", new JSONObject().put("deviceId", "cam-001"));
        // The second call passes a wrong-typed type, so at least one getVaBalance call fails; the
        // counts are checked as minimums because earlier tests in this JVM also call the server.
        call("getVaBalance", new JSONObject().put("deviceId", "cam-001").put("type", "x"));
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        Map<?, ?> stat = (Map<?, ?>) server.getAttribute(new ObjectName("vaservice:name=StatJmx"), "stat");
        Map<?, ?> method = (Map<?, ?>) stat.get("getVaBalance");
        assertTrue((Long) method.get("count") >= 2);
        assertTrue((Long) method.get("failed") >= 1);
        // The rpc entry is expected to be no smaller than getVaBalance's count.
        assertTrue((Long) ((Map<?, ?>) stat.get("rpc")).get("count") >= (Long) method.get("count"));

        ObjectName logging = new ObjectName("com.jaltatia.cloud.common.utils.jmx:type=LoggerModification");
        // Uses the logger MBean that ServerStarter.main registered.
        server.invoke(logging, "setLoggerLevel", new Object[] {"predeductLogger", "DEBUG"},
                new String[] {String.class.getName(), String.class.getName()});
        assertTrue(org.apache.log4j.Logger.getLogger("predeductLogger").isDebugEnabled());
    }

    @Test
    public void deviceLookups() {
        // Lookups through the running context's DAO: cam-001 exists with model 10 and an email,
        // while cam-999 has neither.
        IDeviceAccountDAO devices = ServerStarter.context.getBean(IDeviceAccountDAO.class);
        assertTrue(devices.isDeviceExisted("cam-001"));
        assertEquals(Long.valueOf(10), devices.findModelIdByDeviceId("cam-001"));
        assertEquals("owner1@example.com", devices.getEmailByDeviceId("cam-001"));
        assertFalse(devices.isDeviceExisted("cam-999"));
        assertNull(devices.getEmailByDeviceId("cam-999"));

        // One mutable record that the stub returns with code 0 for every call; the DAO is built in
        // a context of its own around it.
        final DeviceFactoryInfo late = new DeviceFactoryInfo();
        AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
        context.getBeanFactory().registerSingleton("dataAccess", Proxy.newProxyInstance(
                IDataAccessV1.class.getClassLoader(), new Class<?>[] {IDataAccessV1.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        return new DalResponse<Object>(0, late);
                    }
                }));
        context.register(DeviceAccountDAOImpl.class);
        context.refresh();
        IDeviceAccountDAO registering = context.getBean(IDeviceAccountDAO.class);
        // While the record has no model id the device reads as absent; once model 40 is set, the
        // next call finds it, so the first answer is not kept.
        assertFalse(registering.isDeviceExisted("cam-late"));
        late.setModelId(40L);
        assertTrue(registering.isDeviceExisted("cam-late"));
    }

    @Test
    public void sigtermStopsGracefully() throws Exception {
        File log = new File("target/sigterm.log");
        // A separate JVM on the same classpath and port 18091, with all of its output in one log
        // file.
        Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "-Drpc.port=18091", ServerStarter.class.getName())
                .redirectErrorStream(true).redirectOutput(log).start();
        // Polls the log every 100 ms, up to 300 times, for the start line.
        for (int wait = 0; wait < 300 && !read(log).contains("rpc server started!"); wait++) {
            Thread.sleep(100);
        }
        // An unknown token answers ERROR_TOKEN_EXPIRED, showing the child is serving requests.
        assertTrue(post("18091", "{\"id\":1,\"method\":\"checkVaToken\",\"params\":{\"token\":\"t\"}}")
                .contains("ERROR_TOKEN_EXPIRED"));
        process.destroy();
        // destroy sends SIGTERM, and 143 is 128 plus signal 15.
        assertEquals(143, process.waitFor());
        String output = read(log);
        // Shutdown logs appear in order: stopping, then all requests done, then the Spring context
        // closing before the registry line, and the stopped line last.
        assertTrue(output, output.indexOf("is stopping") < output.indexOf("All requests are completed"));
        assertTrue(output, output.indexOf("Closing org.springframework") < output.indexOf("Application for registry"));
        assertTrue(output, output.trim().endsWith("The cloud-vaservice stopped!"));
    }
}
