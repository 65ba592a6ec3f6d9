/*
 * Tests highlight construction. buildFullHighlight builds the request-level highlight. It returns
 * null when there is neither a keyword nor a config, and otherwise falls back to a default field
 * list and mark tags. buildFromConfig builds one field's settings, replacing missing or
 * non-positive values with those of buildDefaultHighlight.
 */
package com.weldanex.search.service;

import static org.assertj.core.api.Assertions.assertThat;

import co.elastic.clients.elasticsearch.core.search.Highlight;
import co.elastic.clients.elasticsearch.core.search.HighlightField;

import com.weldanex.search.dto.HighlightConfig;
import com.weldanex.search.dto.SearchReqDTOV2;

import java.util.List;

import org.junit.jupiter.api.Test;

class HighlightBuilderTest {

    private final HighlightBuilder builder = new HighlightBuilder();

    @Test
    void fullHighlightWithoutConfigUsesDefaultFieldsAndMarkTags() {
        SearchReqDTOV2 req = new SearchReqDTOV2();
        // Without a keyword or a highlight config, no highlight is built.
        assertThat(builder.buildFullHighlight(req)).isNull();

        req.setKeyword("高血压");
        Highlight highlight = builder.buildFullHighlight(req);

        // The default fields include the nested pages.content. requireFieldMatch false lets these
        // fields be marked even when the query matched some other field.
        assertThat(highlight.fields()).containsOnlyKeys("docTitle", "orgName", "patientName", "creatorName",
                "creatorDeptName", "pages.content");
        assertThat(highlight.fragmentSize()).isEqualTo(200);
        assertThat(highlight.requireFieldMatch()).isFalse();
        assertThat(highlight.preTags()).containsExactly("<mark>");
        assertThat(highlight.postTags()).containsExactly("</mark>");
    }

    @Test
    void fullHighlightAppliesConfiguredTagsAndFields() {
        HighlightConfig config = new HighlightConfig();
        config.setPreTag("<em class=\"hl\">");
        config.setFields(List.of("chiefComplaint", "summaryConclusion"));
        SearchReqDTOV2 req = new SearchReqDTOV2();
        req.setHighlight(config);

        // A config on its own, with no keyword, is enough to build a highlight.
        Highlight highlight = builder.buildFullHighlight(req);

        assertThat(highlight.fields()).containsOnlyKeys("chiefComplaint", "summaryConclusion");
        assertThat(highlight.preTags()).containsExactly("<em class=\"hl\">");
        // Only the pre tag was configured, so the post tag falls back to </mark>.
        assertThat(highlight.postTags()).containsExactly("</mark>");
    }

    @Test
    void fieldHighlightFallsBackToDefaultsForMissingValues() {
        HighlightConfig config = new HighlightConfig();
        // Zero fragments and a fragment size of -1 count as missing. The result equals the
        // defaults: the unified highlighter, 150-character fragments and 5 fragments, which
        // differs from the full highlight's 200.
        config.setNumberOfFragments(0);
        config.setFragmentSize(-1);
        String defaults = builder.buildDefaultHighlight().toString();
        assertThat(defaults).endsWith("{\"type\":\"unified\",\"fragment_size\":150,\"number_of_fragments\":5,"
                + "\"post_tags\":[\"</mark>\"],\"pre_tags\":[\"<mark>\"]}");
        assertThat(builder.buildFromConfig(config).toString()).isEqualTo(defaults);
        // A null config also yields the defaults.
        assertThat(builder.buildFromConfig(null).toString()).isEqualTo(defaults);

        config.setNumberOfFragments(3);
        config.setFragmentSize(80);
        config.setPreTag("<b>");
        config.setPostTag("</b>");
        // Positive sizes and both tags are used exactly as given.
        HighlightField custom = builder.buildFromConfig(config);
        assertThat(custom.numberOfFragments()).isEqualTo(3);
        assertThat(custom.fragmentSize()).isEqualTo(80);
        assertThat(custom.preTags()).containsExactly("<b>");
        assertThat(custom.postTags()).containsExactly("</b>");
    }
}
