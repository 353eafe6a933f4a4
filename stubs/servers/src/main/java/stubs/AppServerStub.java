/*
 * Stand-in for the application server that the swipe-collector agent logs in to, is provisioned
 * by and uploads signed swipes to. Users and vendors come from system properties; agents,
 * configurations, swipes and queued commands are kept in memory, and the swipes each agent uploads
 * are also appended to <agent id>-swipes.txt in the folder in the dataDir property (default stub-data).
 *
 * java -Dusers=admin:secret -Dvendors=ACME:Acme -cp ... stubs.AppServerStub [port, default 8090]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class AppServerStub extends StubHttp {

    static class Agent {
        String publicKey;
        String ipAddress;
        String configuration;
        String version;
        final List<String> swipes = new ArrayList<>();
        final List<Map<String, Object>> commands = new ArrayList<>();
    }

    private final Map<String, String> users;
    private final Map<String, String> vendors;
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    final Map<String, Agent> agents = new ConcurrentHashMap<>();
    private final File dataDir = new File(System.getProperty("dataDir", "stub-data"));

    public AppServerStub(Map<String, String> users, Map<String, String> vendors) {
        this.users = users;
        this.vendors = vendors;
        route("POST", "/j_spring_security_check", (ex, p, f) -> login(ex, f));
        route("GET", "/v2/attendance/asca/validate-access/([^/]+)", (ex, p, f) -> Map.of("valid", loggedIn(ex) && agents.containsKey(p.group(1))));
        route("POST", "/v2/attendance/asca/provision", (ex, p, f) -> provision(ex, f));
        route("POST", "/v2/attendance/asca/([^/]+)/configuration", (ex, p, f) -> {
            loggedIn(ex);
            Agent agent = agent(p.group(1));
            agent.configuration = f.get("ascaConfiguration");
            agent.version = f.get("ascaVersion");
            return "";
        });
        route("GET", "/v2/attendance/asca/([^/]+)/configuration", (ex, p, f) -> configurationOf(ex, p.group(1)));
        route("GET", "/v2/attendance/asca/vendor", (ex, p, f) -> vendorList(ex));
        route("POST", "/v2/attendance/asca/swipes", (ex, p, f) -> {
            Agent agent = signed(f.get("id"), f.get("swipes"), f.get("sign"));
            agent.swipes.addAll(List.of(f.get("swipes").split("\r\n")));
            dataDir.mkdirs();
            Files.writeString(new File(dataDir, f.get("id") + "-swipes.txt").toPath(), f.get("swipes") + "\r\n",
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            return "";
        });
        route("POST", "/v2/attendance/asca/([^/]+)/commands", (ex, p, f) -> {
            Agent agent = signed(p.group(1), f.get("currentDateTime"), f.get("sign"));
            synchronized (agent.commands) {
                List<Map<String, Object>> commands = new ArrayList<>(agent.commands);
                agent.commands.clear();
                return Map.of("commands", commands);
            }
        });
        route("POST", "/v2/attendance/asca/([^/]+)/(config|version)/update", (ex, p, f) -> {
            Agent agent = signed(p.group(1), f.get("config"), f.get("sign"));
            agent.configuration = f.get("ascaConfiguration");
            agent.version = f.get("ascaVersion");
            return "";
        });
        // Operator side: queue a sync of a date range for an agent, and list what it uploaded.
        route("POST", "/stub/([^/]+)/sync", (ex, p, f) -> {
            Agent agent = agent(p.group(1));
            Map<String, Object> payload = Map.of("fromDate", f.get("fromDate"), "toDate", f.get("toDate"));
            synchronized (agent.commands) {
                agent.commands.add(Map.of("type", "sync", "payload", List.of(payload)));
            }
            return "";
        });
        route("GET", "/stub/([^/]+)/swipes", (ex, p, f) -> String.join("\n", agent(p.group(1)).swipes));
        route("GET", "/stub/([^/]+)/version", (ex, p, f) -> String.valueOf(agent(p.group(1)).version));
        route("GET", "/stub/agents", (ex, p, f) -> new ArrayList<>(agents.keySet()));
    }

    private Object login(HttpExchange exchange, Map<String, String> form) {
        String password = users.get(form.getOrDefault("j_username", ""));
        if (password == null || !password.equals(form.get("j_password"))) {
            throw new Answer(401, Map.of("reason", "Bad credentials"));
        }
        String session = UUID.randomUUID().toString();
        sessions.add(session);
        exchange.getResponseHeaders().add("Set-Cookie", "STUBSESSION=" + session + "; Path=/");
        return Map.of("success", true);
    }

    private boolean loggedIn(HttpExchange exchange) {
        if (!sessions.contains(String.valueOf(cookie(exchange, "STUBSESSION")))) {
            throw new Answer(401, Map.of("_page-message", "Not logged in"));
        }
        return true;
    }

    private Object provision(HttpExchange exchange, Map<String, String> form) {
        loggedIn(exchange);
        Agent agent = new Agent();
        agent.publicKey = form.get("publicKey");
        agent.ipAddress = form.get("ipAddress");
        String id = UUID.randomUUID().toString();
        agents.put(id, agent);
        return id;
    }

    /** The stored configuration of the agent last provisioned from that address. */
    private Object configurationOf(HttpExchange exchange, String ipAddress) {
        loggedIn(exchange);
        Map<String, String> answer = new HashMap<>();
        agents.values().stream()
                .filter(a -> ipAddress.equals(a.ipAddress) && a.configuration != null)
                .forEach(a -> answer.put("asca-configuration", a.configuration));
        return answer;
    }

    private Object vendorList(HttpExchange exchange) {
        loggedIn(exchange);
        List<Map<String, String>> list = new ArrayList<>();
        vendors.forEach((code, name) -> list.add(Map.of("vendor_code", code, "vendor_name", name)));
        return Map.of("vendorList", list);
    }

    private Agent agent(String id) {
        Agent agent = agents.get(id);
        if (agent == null) {
            throw new Answer(404, Map.of("_page-message", "Unknown agent " + id));
        }
        return agent;
    }

    /** The agent, when sign is its SHA1withRSA signature of the message. */
    private Agent signed(String id, String message, String sign) throws Exception {
        Agent agent = agent(id);
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(agent.publicKey)));
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(key);
        verifier.update(String.valueOf(message).getBytes("UTF-8"));
        if (sign == null || !verifier.verify(Base64.getMimeDecoder().decode(sign))) {
            throw new Answer(403, Map.of("_page-message", "Bad signature"));
        }
        return agent;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new AppServerStub(pairs(System.getProperty("users", "")), pairs(System.getProperty("vendors", ""))).start(port);
        System.out.println("Application server stand-in on http://127.0.0.1:" + port);
    }
}
