// Stand-in for an Elasticsearch 8.15.0 server with the IK plugin: starts a real single-node ES in this JVM.
// 8.15.0 is the first release whose knn query accepts "k", which the 8.13 Java client always sends.
package stubs;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import org.elasticsearch.common.logging.LogConfigurator;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.node.InternalSettingsPreparer;
import org.elasticsearch.node.Node;
import org.elasticsearch.node.StandInNode;
import org.elasticsearch.transport.netty4.Netty4Plugin;

public class ElasticsearchStandIn {
    public static void main(String[] args) throws Exception {
        // run/ sits next to target/ in stubs/elasticsearch, whatever the current directory
        Path classes = Path.of(ElasticsearchStandIn.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        Path run = classes.getParent().getParent().resolve("run");
        Path tmp = Files.createDirectories(run.resolve("tmp"));
        System.setProperty("java.io.tmpdir", tmp.toString());
        System.setProperty("jna.tmpdir", tmp.toString());
        System.setProperty("log4j2.configurationFile", ElasticsearchStandIn.class.getResource("/log4j2-stand-in.properties").toString());
        LogConfigurator.configureESLogging();

        String port = System.getProperty("http.port", args.length > 0 ? args[0] : "9200");
        // Unlike a default Elasticsearch node, disk-based shard allocation thresholds are switched
        // off here, so shards are allocated however full the disk is.
        Settings settings = Settings.builder()
            .put("node.name", "stand-in")
            .put("cluster.name", "stand-in")
            .put("discovery.type", "single-node")
            .put("network.host", "127.0.0.1")
            .put("http.port", port)
            .put("http.type", "netty4")
            .put("transport.type", "netty4")
            .put("path.home", run.toString())
            .put("path.data", run.resolve("data").toString())
            .put("path.logs", run.resolve("logs").toString())
            .put("cluster.routing.allocation.disk.threshold_enabled", false)
            .build();
        Environment env = InternalSettingsPreparer.prepareEnvironment(settings, Map.of(), null, () -> "stand-in");
        // Plugins are given as classes already on the classpath, unlike a real node, which loads
        // them from its plugins and modules directories.
        Node node = new StandInNode(env, List.of(Netty4Plugin.class, IkAnalysisStandIn.class)).start();

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                node.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            stopped.countDown();
        }));
        stopped.await();
    }
}
