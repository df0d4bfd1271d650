/*
 * End-to-end tests of the /schedules endpoints. A real server starts on a random port, and a
 * loopback HttpServer, started when the class loads, records each request it receives as "METHOD
 * path" in a shared list. Its address is passed in as dasc.schedule.defaultUrl before the context
 * starts. Helpers call through TestRestTemplate and unwrap the success/data envelope, while
 * awaitCall and assertNoLongerCalled poll or sample the recorded calls to show that a job fires or
 * has stopped. The tests share the list, the server and the job store, so each test uses its own
 * paths and guids.
 */
package com.melnelor.schedule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.quartz.Scheduler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/** The jobs through the started server; scheduled calls go to a loopback HTTP server. */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT,
        properties = "spring.quartz.properties.org.quartz.scheduler.instanceName=TestScheduler")
class ScheduledControllerTest {
    /**
     * A Quartz cron with a seconds field that fires every second, so a job's first call should
     * arrive within about a second.
     */
    static final String EVERY_SECOND = "* * * * * ?";
    /**
     * Fires only at midnight on 1 January 2099, so jobs given it are scheduled but never call the
     * target during a run.
     */
    static final String NEVER_IN_TEST = "0 0 0 1 1 ? 2099";
    /**
     * Copy-on-write because the HttpServer's handler thread appends to it while the test thread
     * reads and clears it.
     */
    static final List<String> calls = new CopyOnWriteArrayList<>();
    /**
     * Set during static initialization, so the port is already known when Spring reads the dynamic
     * property.
     */
    static final HttpServer target = startTarget();

    @Autowired
    TestRestTemplate rest;

    @Autowired
    Scheduler scheduler;

    final ObjectMapper mapper = new ObjectMapper();

    static HttpServer startTarget() {
        try {
            // Port 0 lets the OS pick a free port; a backlog of 0 takes the system default.
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                // Only the method and path are recorded, so query strings and bodies play no part
                // in matching.
                calls.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                // A length of -1 means the reply has no body.
                exchange.sendResponseHeaders(200, -1);
                exchange.close();
            });
            server.start();
            return server;
        } catch (Exception e) {
            // Wraps the checked exception so that a failure to start breaks class initialization
            // instead of being lost.
            throw new IllegalStateException(e);
        }
    }

    @DynamicPropertySource
    static void targetAsDefaultUrl(DynamicPropertyRegistry registry) {
        // targetUrl("") gives the base address with no path; startTask calls with a relative
        // taskUrl reach this server through it.
        registry.add("dasc.schedule.defaultUrl", () -> targetUrl(""));
    }

    @AfterAll
    static void stopTarget() {
        // A zero delay stops the server without waiting for open exchanges.
        target.stop(0);
    }

    static String targetUrl(String path) {
        return "http://127.0.0.1:" + target.getAddress().getPort() + path;
    }

    JsonNode data(ResponseEntity<String> response) throws Exception {
        // The body becomes the failure message, so a server-side error text appears in the report.
        assertEquals(HttpStatus.OK, response.getStatusCode(), response.getBody());
        JsonNode body = mapper.readTree(response.getBody());
        // The body must be the {success, data} envelope; an explicit null in data comes back as a
        // NullNode, which the delete test checks with isNull.
        assertTrue(body.get("success").asBoolean());
        return body.get("data");
    }

    JsonNode get(String path) throws Exception {
        return data(rest.getForEntity("/schedules/" + path, String.class));
    }

    JsonNode post(String path, Object body) throws Exception {
        // TestRestTemplate serializes the body to JSON: a Map becomes an object and a List becomes
        // an array.
        return data(rest.postForEntity("/schedules/" + path, body, String.class));
    }

    static Map<String, String> job(String name, String url, String method, String cron) {
        // Map.of is immutable and rejects null values, which is why addsAndSchedulesAJob copies it
        // into a HashMap before it adds enabled.
        return Map.of("name", name, "url", url, "method", method, "scheduleExpression", cron);
    }

    String add(String url, String method, String cron) throws Exception {
        // Every job added this way is named "job"; tests tell jobs apart by URL and guid.
        return post("add", job("job", url, method, cron)).get("guid").asText();
    }

    String refusal(ResponseEntity<String> response) throws Exception {
        // A refusal is expected as HTTP 500 with a JSON body whose message field holds the text.
        assertEquals(HttpStatus.INTERNAL_SERVER_ERROR, response.getStatusCode());
        return mapper.readTree(response.getBody()).get("message").asText();
    }

    static void awaitCall(String call) throws InterruptedException {
        // Polls every 100 ms, at most 100 times, so the wait ends as soon as the call appears and
        // gives up after about 10 s.
        for (int i = 0; i < 100 && !calls.contains(call); i++) {
            Thread.sleep(100);
        }
        assertTrue(calls.contains(call), call + " not received in 10 s: " + calls);
    }

    static void assertNoLongerCalled(String... paths) throws InterruptedException {
        // The first second lets a call already under way arrive. Clearing then leaves only later
        // calls in the 2.5 s window, in which a job firing every second would appear about twice.
        Thread.sleep(1000);
        calls.clear();
        Thread.sleep(2500);
        for (String path : paths) {
            // Matches the path after the space, so a call with any method counts.
            assertFalse(calls.stream().anyMatch(call -> call.endsWith(" " + path)), path + " still called: " + calls);
        }
    }

    @Test
    void startsQuartzFromItsPropertiesWithSpringQuartzOverriding() throws Exception {
        // The scheduler name must be the instanceName given in this class's properties, while the
        // pool of 5 threads and the persistent job store come from the application's own
        // configuration.
        assertTrue(scheduler.isStarted());
        assertEquals("TestScheduler", scheduler.getSchedulerName());
        assertEquals(5, scheduler.getMetaData().getThreadPoolSize());
        assertTrue(scheduler.getMetaData().isJobStoreSupportsPersistence());
    }

    @Test
    void validatesCronExpressions() throws Exception {
        // A six-field Quartz expression is accepted and a four-field one is not; the template
        // encodes the spaces.
        assertTrue(get("validate?expression=0/5 * * * * ?").asBoolean());
        assertFalse(get("validate?expression=0/5 * * *").asBoolean());
    }

    @Test
    void preparesTheRequestMethodsAsJson() throws Exception {
        JsonNode types = get("prepare").get("methodTypes");
        // The order is checked too, because findValuesAsText collects every type field in document
        // order.
        assertEquals(List.of("POST", "GET", "PUT", "DELETE"), types.findValuesAsText("type"));
    }

    @Test
    void addsAndSchedulesAJob() throws Exception {
        // A disabled job firing every second that must never reach /disabled.
        Map<String, Object> disabled = new HashMap<>(job("off", targetUrl("/disabled"), "GET", EVERY_SECOND));
        disabled.put("enabled", false);
        post("add", disabled);
        String guid = add(targetUrl("/added"), "GET", EVERY_SECOND);
        assertFalse(guid.isEmpty());
        assertTrue(get("checkTaskExist?taskGuid=" + guid).asBoolean());
        awaitCall("GET /added");
        // After /added has been seen, waiting another 1.5 s gives the disabled job time in which
        // it would have fired at least once.
        Thread.sleep(1500);
        assertFalse(calls.contains("GET /disabled"), "a disabled job was called");
    }

    @Test
    void modifiesAJobThroughItsGuidParameter() throws Exception {
        String guid = add(targetUrl("/before"), "GET", EVERY_SECOND);
        awaitCall("GET /before");
        // The guid goes in the query and the new fields in the body, so the job should change its
        // URL, its method and its schedule, now every two seconds.
        post("modify?guid=" + guid, job("changed", targetUrl("/after"), "PUT", "*/2 * * * * ?"));
        awaitCall("PUT /after");
        assertEquals("*/2 * * * * ?", get("get?guid=" + guid).get("scheduleExpression").asText());
        // The old schedule must stop firing, so the modify leaves nothing behind that still calls
        // /before.
        assertNoLongerCalled("/before");
    }

    @Test
    void getsAJobWithItsCronExpression() throws Exception {
        String guid = add(targetUrl("/got"), "POST", NEVER_IN_TEST);
        JsonNode job = get("get?guid=" + guid);
        assertEquals(targetUrl("/got"), job.get("url").asText());
        assertEquals("POST", job.get("method").asText());
        assertEquals(NEVER_IN_TEST, job.get("scheduleExpression").asText());
        // lastExecute must be present as JSON null; if the field were missing, get would return
        // null and isNull would throw.
        assertTrue(job.get("lastExecute").isNull());
    }

    @Test
    void pagesThroughJobsCountingFromOne() throws Exception {
        add(targetUrl("/paged1"), "GET", NEVER_IN_TEST);
        add(targetUrl("/paged2"), "GET", NEVER_IN_TEST);
        // pageIndex counts from 1 in the request, while the returned page number counts from 0.
        JsonNode first = get("page?pageIndex=1&pageSize=1");
        JsonNode second = get("page?pageIndex=2&pageSize=1");
        assertEquals(0, first.get("number").asInt());
        assertEquals(1, second.get("number").asInt());
        long total = second.get("totalElements").asLong();
        // The check is at least 2, not exactly 2, because jobs added by other tests share the
        // store.
        assertTrue(total >= 2);
        // With a page size of 1, the page count equals the element count; for example, 5 jobs give
        // 5 pages.
        assertEquals(total, second.get("totalPages").asLong());
        assertNotEquals(first.get("content").get(0).get("guid"), second.get("content").get(0).get("guid"));
    }

    @Test
    void deletesJobsGivenTheirGuids() throws Exception {
        String first = add(targetUrl("/deleted1"), "GET", EVERY_SECOND);
        String second = add(targetUrl("/deleted2"), "DELETE", EVERY_SECOND);
        // One observed call shows the jobs were running before they are deleted.
        awaitCall("DELETE /deleted2");
        // The guids are sent in the body as a JSON array.
        post("delete", List.of(first, second));
        // After deletion, get answers with data null instead of a refusal.
        assertTrue(get("get?guid=" + first).isNull());
        assertTrue(get("get?guid=" + second).isNull());
        assertNoLongerCalled("/deleted1", "/deleted2");
    }

    @Test
    void startsAndChangesATaskUnderTheCallersGuid() throws Exception {
        get("startTask?taskUrl=started&cornExp=" + EVERY_SECOND + "&taskGuid=started-task");
        // The taskUrl "started" has no leading slash, yet the call must arrive at /started.
        awaitCall("GET /started");
        get("startTask?taskUrl=/restarted&cornExp=" + EVERY_SECOND + "&taskGuid=started-task");
        awaitCall("GET /restarted");
        // Calling startTask again with the same guid updates that job instead of failing, and get
        // finds it under the caller's guid.
        assertEquals("/restarted", get("get?guid=started-task").get("url").asText());
        assertNoLongerCalled("/started");
    }

    @Test
    void checksWhetherATaskExists() throws Exception {
        get("startTask?taskUrl=/checked&cornExp=" + NEVER_IN_TEST + "&taskGuid=checked-task");
        // A task counts as existing even though its 2099 schedule has never fired.
        assertTrue(get("checkTaskExist?taskGuid=checked-task").asBoolean());
        assertFalse(get("checkTaskExist?taskGuid=unknown-task").asBoolean());
    }

    @Test
    void endsAnExistingTask() throws Exception {
        get("startTask?taskUrl=/ended&cornExp=" + EVERY_SECOND + "&taskGuid=ended-task");
        awaitCall("GET /ended");
        get("endExistTask?taskGuid=ended-task");
        // endExistTask removes the task completely, so the check then reports false.
        assertFalse(get("checkTaskExist?taskGuid=ended-task").asBoolean());
        assertNoLongerCalled("/ended");
    }

    @Test
    void runsTheScheduledCallWithItsMethodAndRecordsLastExecute() throws Exception {
        String guid = add(targetUrl("/run"), "POST", EVERY_SECOND);
        awaitCall("POST /run");
        // The extra half-second gives the run time to store lastExecute after the target has
        // answered.
        Thread.sleep(500);
        assertFalse(get("get?guid=" + guid).get("lastExecute").isNull());
    }

    @Test
    void refusesBadJobsAndTasksWithTheirOwnMessages() throws Exception {
        add(targetUrl("/taken"), "GET", NEVER_IN_TEST);
        // Each refusal must carry its own exact message, and this first one echoes the bad cron
        // text.
        assertEquals("bad不是正确的cronTab表达式。",
                refusal(rest.postForEntity("/schedules/add", job("n", targetUrl("/x"), "GET", "bad"), String.class)));
        assertEquals("不是有效的http连接",
                refusal(rest.postForEntity("/schedules/add", job("n", "", "GET", EVERY_SECOND), String.class)));
        // The URL of the job added above is already taken, so adding it again is refused even with
        // a different schedule.
        assertEquals(targetUrl("/taken") + "的url已经存在，请尝试启用或者直接使用它。",
                refusal(rest.postForEntity("/schedules/add", job("n", targetUrl("/taken"), "GET", EVERY_SECOND), String.class)));
        assertEquals("任务名称不能为空",
                refusal(rest.postForEntity("/schedules/add", job("", targetUrl("/x"), "GET", EVERY_SECOND), String.class)));
        // The method check is case-sensitive, so a lowercase get is refused.
        assertTrue(refusal(rest.postForEntity("/schedules/add", job("n", targetUrl("/x"), "get", EVERY_SECOND), String.class))
                .startsWith("url的请求方法被限定为"));
        // Three startTask queries, each with one bad field (a bad cron, a blank URL, a blank
        // guid), must all get the same message.
        for (String query : List.of("taskUrl=/x&cornExp=bad&taskGuid=g", "taskUrl= &cornExp=" + EVERY_SECOND + "&taskGuid=g",
                "taskUrl=/x&cornExp=" + EVERY_SECOND + "&taskGuid= ")) {
            assertEquals("字段检测不通过,不能执行任务,请检查子段内容",
                    refusal(rest.getForEntity("/schedules/startTask?" + query, String.class)));
        }
        // None of the refused startTask calls may have created a task under guid g.
        assertFalse(get("checkTaskExist?taskGuid=g").asBoolean());
    }
}
