/*
 * Sends a few commands through a synchronous WATCH client and prints each reply decoded as UTF-8.
 * It then queues one JSON message on the asynchronous client and waits past the batch interval
 * before reading that message back synchronously.
 */
import com.huawei.bsp.commonlib.resp.redis.RespCliAsync;
import com.huawei.bsp.commonlib.resp.redis.RespCliSync;
import com.huawei.bsp.commonlib.resp.redis.RuntimeCommandType;
import com.huawei.bsp.commonlib.resp.util.ResourceType;

import java.nio.charset.StandardCharsets;
import java.util.Map;

public class RespExample {
    public static void main(String[] args) throws Exception {
        RuntimeCommandType set = new RuntimeCommandType("SET");
        RuntimeCommandType get = new RuntimeCommandType("GET");
        RespCliSync sync = new RespCliSync(ResourceType.WATCH);

        print("SET k1 héllo", sync.send(set, "k1", "héllo").get());
        print("GET k1", sync.send(get, "k1").get());
        // RespCliSyncTest shows the map is stored as compact JSON under the key JSON, which the
        // MGET below reads back beside k1.
        print("SET JSON {...}", sync.sendByJson(set, Map.of("name", "agent-1")).get());
        System.out.println("MGET k1 JSON -> " + sync.sendAndRetStrList(new RuntimeCommandType("MGET"), "k1", "JSON").get());

        // The sender sends a batch once it holds 100 messages or after about 10 seconds.
        RespCliAsync async = new RespCliAsync(ResourceType.WATCH);
        // The null third argument gives no chain, so nothing runs if this batch fails.
        System.out.println("queued: " + async.send(set, Map.of("queued", true), null));
        // One message is far short of 100, so it goes out only on the timer, and 11 s is one
        // second past that 10 s wait.
        Thread.sleep(11000);
        print("GET JSON", sync.send(get, "JSON").get());
        // System.exit stops the JVM even while threads started by the clients are still alive.
        System.exit(0);
    }

    private static void print(String command, byte[] reply) {
        System.out.println(command + " -> " + new String(reply, StandardCharsets.UTF_8));
    }
}
