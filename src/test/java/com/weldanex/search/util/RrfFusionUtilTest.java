/*
 * Checks RrfFusionUtil.fuse on a text list and a vector list with k = 60. Each id scores the sum
 * of 1/(k + rank) over the lists that hold it, rank counting from 0, and results come highest
 * first. The source comes from the text hit, or from the vector hit where the text source is null,
 * as with b.
 */
package com.weldanex.search.util;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.within;

import co.elastic.clients.elasticsearch.core.search.Hit;

import java.util.List;

import org.junit.jupiter.api.Test;

class RrfFusionUtilTest {

    private static Hit<String> hit(String id, String source) {
        return Hit.of(h -> h.index("i").id(id).source(source));
    }

    @Test
    void fusesByReciprocalRankAndKeepsTextSource() {
        List<Hit<String>> text = List.of(hit("a", "文本-高血压"), hit("b", null), hit("e", "文本-糖尿病"));
        List<Hit<String>> vector = List.of(hit("c", "向量-冠心病"), hit("a", "向量-高血压"), hit("b", "向量-肺炎"));

        List<RrfFusionUtil.FusedHit<String>> fused = RrfFusionUtil.fuse(text, vector, 60);

        // a: 1/60 + 1/61, b: 1/61 + 1/62, c: 1/60, e: 1/62 -> e is cut by the limit of 3
        assertThat(fused).extracting(RrfFusionUtil.FusedHit::getId).containsExactly("a", "b", "c");
        assertThat(fused.get(0).getRrfScore()).isCloseTo(1.0 / 60 + 1.0 / 61, within(1e-12));
        assertThat(fused.get(2).getRrfScore()).isCloseTo(1.0 / 60, within(1e-12));
        assertThat(fused).extracting(RrfFusionUtil.FusedHit::getSource)
                .containsExactly("文本-高血压", "向量-肺炎", "向量-冠心病");
    }
}
