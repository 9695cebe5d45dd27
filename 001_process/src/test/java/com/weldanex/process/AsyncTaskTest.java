/*
 * Drives asynchronous tasks end to end through the internal task endpoints. Each test submits a
 * text-mark job, then polls the mapper until the committed row reaches a wanted state, then reads
 * the task back over HTTP. A source path that points at no stored file makes every run fail and
 * raise the retry count, which the cancel and retry tests use to get a task that stays pending
 * with a known count. The callback test listens on a local HTTP server opened for it, and the
 * retry test backdates the row and calls the scheduler directly instead of waiting for it.
 */
package com.weldanex.process;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.baomidou.mybatisplus.core.conditions.update.LambdaUpdateWrapper;
import com.sun.net.httpserver.HttpServer;
import com.weldanex.process.entity.ProcessTask;
import com.weldanex.process.mapper.ProcessTaskMapper;
import com.weldanex.process.scheduler.TaskRetryScheduler;
import com.weldanex.process.service.AsyncTaskService;
import com.yh.scofd.agent.TestOfd;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpMethod;
import org.springframework.test.util.AopTestUtils;

import java.net.InetSocketAddress;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Async tasks in THREAD mode, through the internal task endpoints. */
class AsyncTaskTest extends ProcessTestBase {

    /**
     * The source file was never uploaded, so each run of this task fails and raises its retry
     * count.
     */
    private static final Map<String, Object> MISSING_SOURCE =
            Map.of("sourceFileUrl", "2000/01/01/missing.ofd", "textInfo", Map.of("text", "X"));

    @Autowired
    private ProcessTaskMapper tasks;
    @Autowired
    private TaskRetryScheduler scheduler;
    @Autowired
    private AsyncTaskService service;

    @Test
    void submitPollDownload() {
        byte[] ofd = TestOfd.ofd("Report", Map.of(), "hello");
        String taskId = submit(textMark(upload("report.ofd", ofd)), null);
        // The predicate reads the row through the mapper, so waiting ends once the committed
        // status is SUCCESS.
        JSONObject data = poll(taskId, t -> "SUCCESS".equals(t.getStatus()));
        assertEquals(100, data.getJSONObject("result").getIntValue("progress"));
        // The test expects the downloaded result bytes to equal the uploaded source bytes.
        assertArrayEquals(ofd, download(data.getJSONObject("result")));
    }

    @Test
    void cancelPendingTask() {
        String taskId = submit(MISSING_SOURCE, null);
        // Waiting for the first failed run means the task has been dispatched once before it is
        // cancelled.
        poll(taskId, t -> t.getRetryCount() == 1);
        // Snapshot of the row as dispatched, replayed below after the cancellation.
        ProcessTask dispatched = tasks.selectByTaskId(taskId);
        assertEquals(200, post("/internal/process/task/" + taskId + "/cancel", Map.of(), internal()).getIntValue("code"));
        assertEquals("CANCELLED", query(taskId).getString("status"));
        // a run already dispatched (a queued message, a retry) neither runs nor overwrites the cancellation
        AopTestUtils.<AsyncTaskService>getUltimateTargetObject(service).executeTask(dispatched);
        assertEquals("CANCELLED", query(taskId).getString("status"));
        // The retry count staying at 1 shows the replayed run did not run the work again.
        assertEquals(1, tasks.selectByTaskId(taskId).getRetryCount());
    }

    @Test
    void callbackReceivesTheResult() throws Exception {
        CompletableFuture<String> received = new CompletableFuture<>();
        // Port 0 lets the OS choose a free port, read back through getAddress when building the
        // callback URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/cb", exchange -> {
            // Completing the future hands the raw body to the test thread, which waits up to 30
            // seconds for it.
            received.complete(new String(exchange.getRequestBody().readAllBytes()));
            // Length -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String source = upload("cb.ofd", TestOfd.ofd("Callback", Map.of(), "page"));
            String taskId = submit(textMark(source), "http://127.0.0.1:" + server.getAddress().getPort() + "/cb");
            JSONObject callback = JSON.parseObject(received.get(30, TimeUnit.SECONDS));
            assertEquals(taskId, callback.getString("taskId"));
            assertEquals("SUCCESS", callback.getString("status"));
            assertTrue(callback.getJSONObject("result").getString("resultFileUrl").endsWith(".ofd"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    void failingTaskIsRetriedThenFailed() {
        String taskId = submit(MISSING_SOURCE, null);
        poll(taskId, t -> t.getRetryCount() == 1);
        // Two more attempts, retries 2 and 3, after the first failed run already waited for above.
        for (int retry = 2; retry <= 3; retry++) {
            // Backdates updateTime by ten minutes so the row counts as due when retryPendingTasks
            // runs right after.
            tasks.update(null, new LambdaUpdateWrapper<ProcessTask>().eq(ProcessTask::getTaskId, taskId)
                    .set(ProcessTask::getUpdateTime, LocalDateTime.now().minusMinutes(10)));
            // Copied into an effectively final local so the lambda below can capture it.
            int previous = retry - 1;
            scheduler.retryPendingTasks();
            // Either condition ends the wait, since the last attempt may turn the task FAILED
            // instead of raising the count.
            poll(taskId, t -> t.getRetryCount() > previous || "FAILED".equals(t.getStatus()));
        }
        JSONObject data = query(taskId);
        assertEquals("FAILED", data.getString("status"));
        // The stored error must name the source file that could not be read.
        assertTrue(data.getString("errorMsg").contains("missing.ofd"));
    }

    private static Map<String, Object> textMark(String source) {
        return Map.of("sourceFileUrl", source, "textInfo", Map.of("text", "CONFIDENTIAL"));
    }

    private String submit(Map<String, Object> params, String callbackUrl) {
        JSONObject body = new JSONObject(Map.of("abilityCode", "ADD_TEXT_MARK", "params", params));
        // Put separately because Map.of rejects null values and callbackUrl may be null.
        body.put("callbackUrl", callbackUrl);
        JSONObject answer = post("/internal/process/task/submit", body, internal());
        // The whole answer is the failure message, so a refused submit shows the server's reason.
        assertEquals(200, answer.getIntValue("code"), answer.toString());
        return answer.getJSONObject("data").getString("taskId");
    }

    private JSONObject query(String taskId) {
        return JSON.parseObject(rest.exchange("/internal/process/task/" + taskId, HttpMethod.GET,
                new HttpEntity<>(internal()), String.class).getBody()).getJSONObject("data");
    }

    /** Waits until the stored task (committed) satisfies done; answers the task as queried over HTTP. */
    private JSONObject poll(String taskId, Predicate<ProcessTask> done) {
        // 300 checks 100 ms apart give each wait about 30 seconds.
        for (int i = 0; i < 300; i++) {
            // Only the check goes through the mapper; the value returned is the HTTP view, which
            // carries result and errorMsg.
            if (done.test(tasks.selectByTaskId(taskId))) return query(taskId);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Wrapped unchecked so callers need no throws clause.
                throw new IllegalStateException(e);
            }
        }
        // The last HTTP view of the task goes into the failure message.
        throw new AssertionError("task " + taskId + " not done: " + query(taskId));
    }
}
