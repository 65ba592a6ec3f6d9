// Stand-in for the Elasticsearch server's node bootstrap: a Node that loads its plugins from the classpath.
package org.elasticsearch.node;

import java.util.Collection;
import org.elasticsearch.common.settings.Settings;
import org.elasticsearch.env.Environment;
import org.elasticsearch.plugins.MockPluginsService;
import org.elasticsearch.plugins.Plugin;
import org.elasticsearch.plugins.PluginsService;

public class StandInNode extends Node {
    public StandInNode(Environment environment, Collection<Class<? extends Plugin>> plugins) {
        // Plugins come only from the listed classes, not from the plugins directory a real node
        // reads.
        super(NodeConstruction.prepareConstruction(environment, new NodeServiceProvider() {
            @Override
            PluginsService newPluginService(Environment env, Settings settings) {
                return new MockPluginsService(settings, env, plugins);
            }
        }, true));
    }
}
