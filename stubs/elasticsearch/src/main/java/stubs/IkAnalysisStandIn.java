// Stand-in for the IK analysis plugin (ik_smart, ik_max_word), handing on to Lucene's smartcn Chinese analysis.
package stubs;

import java.util.Map;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.cn.smart.HMMChineseTokenizer;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;
import org.elasticsearch.index.analysis.AnalyzerProvider;
import org.elasticsearch.index.analysis.AnalyzerScope;
import org.elasticsearch.index.analysis.TokenizerFactory;
import org.elasticsearch.indices.analysis.AnalysisModule.AnalysisProvider;
import org.elasticsearch.plugins.AnalysisPlugin;
import org.elasticsearch.plugins.Plugin;

public class IkAnalysisStandIn extends Plugin implements AnalysisPlugin {
    private static final String[] NAMES = { "ik_smart", "ik_max_word" };

    @Override
    public Map<String, AnalysisProvider<TokenizerFactory>> getTokenizers() {
        AnalysisProvider<TokenizerFactory> p = (indexSettings, env, name, settings) -> TokenizerFactory.newFactory(name, HMMChineseTokenizer::new);
        // Both names get the same smartcn tokenizer, so ik_max_word splits text no finer than
        // ik_smart, unlike the IK plugin, where ik_max_word gives the finer, overlapping words.
        return Map.of(NAMES[0], p, NAMES[1], p);
    }

    @Override
    public Map<String, AnalysisProvider<AnalyzerProvider<? extends Analyzer>>> getAnalyzers() {
        AnalysisProvider<AnalyzerProvider<? extends Analyzer>> p = (indexSettings, env, name, settings) -> analyzer(name);
        return Map.of(NAMES[0], p, NAMES[1], p);
    }

    private static AnalyzerProvider<? extends Analyzer> analyzer(String name) {
        SmartChineseAnalyzer analyzer = new SmartChineseAnalyzer();
        return new AnalyzerProvider<SmartChineseAnalyzer>() {
            public String name() { return name; }
            public AnalyzerScope scope() { return AnalyzerScope.INDEX; }
            public SmartChineseAnalyzer get() { return analyzer; }
        };
    }
}
