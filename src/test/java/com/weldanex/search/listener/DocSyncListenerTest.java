/*
 * Unit-tests the document sync listener against a mocked search service. convertToEsDoc flattens
 * the nested patient, provider, clinical and pages sections into one index document. It also
 * derives age and status fields and turns the metadata and tags maps into lists of key/value maps.
 * handleDocArchived reads docId and action and skips messages it cannot act on. Otherwise it
 * deletes or syncs through the service. Unexpected failures are wrapped in a business exception,
 * while business exceptions pass through unchanged.
 */
package com.weldanex.search.listener;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.argThat;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoInteractions;

import com.weldanex.common.result.BizException;
import com.weldanex.common.result.ErrorCode;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.service.DocSearchService;

import java.time.LocalDateTime;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class DocSyncListenerTest {

    private final DocSearchService searchService = mock(DocSearchService.class);
    /**
     * Built directly with the mock, so no Spring context or broker is involved.
     */
    private final DocSyncListener listener = new DocSyncListener(searchService);

    @Test
    void convertsNestedSourceSections() {
        // The values mix types: the clinical vector holds a double and an integer, pageIndex is a
        // string, and isForeign is a boolean. The assertions below show each one being coerced.
        Map<String, Object> source = Map.of(
                "docTitle", "门诊病历",
                "createTime", "2026-03-15T09:30:00",
                "isForeign", true,
                "patient", Map.of("patientName", "张三", "birthDate", "1981-03-16"),
                "provider", Map.of("creatorDeptCode", "XNK", "creatorDeptName", "心内科"),
                "clinical", Map.of("diagnosisName", "原发性高血压", "clinicalVector", List.of(0.5, 1)),
                "pages", List.of(Map.of("pageIndex", "2", "content", "血压160/100mmHg", "contentVector", List.of(0.1))),
                "metadata", Map.of("医保类型", "职工医保"),
                "tags", Map.of("重点", "是"));

        EsDocMapper doc = listener.convertToEsDoc("D1", source);

        assertThat(doc.getIndexId()).isEqualTo("D1");
        assertThat(doc.getPatientName()).isEqualTo("张三");
        // Born 1981-03-16 with a visit on 2026-03-15, the patient is one day short of turning 45,
        // so the age is 44.
        assertThat(doc.getAgeAtVisit()).isEqualTo(44);
        // creatorDept takes the department code, not the department name.
        assertThat(doc.getCreatorDept()).isEqualTo("XNK");
        // The Integer 1 comes out as 1f, so mixed numbers become floats.
        assertThat(doc.getClinicalVector()).containsExactly(0.5f, 1f);
        assertThat(doc.getCreateTime()).isEqualTo(LocalDateTime.of(2026, 3, 15, 9, 30));
        // With no status in the source, archiveStatus becomes ARCHIVED. isForeign true with no
        // foreignStatus yields ACTIVE.
        assertThat(doc.getArchiveStatus()).isEqualTo("ARCHIVED");
        assertThat(doc.getForeignStatus()).isEqualTo("ACTIVE");
        assertThat(doc.getPages()).singleElement().satisfies(p -> {
            assertThat(p.getPageIndex()).isEqualTo(2);
            assertThat(p.getContent()).isEqualTo("血压160/100mmHg");
            // The page vector stays as doubles, unlike the float clinical vector.
            assertThat(p.getContentVector()).containsExactly(0.1);
        });
        assertThat(doc.getMetadata()).containsExactly(Map.of("key", "医保类型", "value", "职工医保"));
        assertThat(doc.getTags()).containsExactly(Map.of("key", "重点", "value", "是"));
    }

    @Test
    void keepsExplicitForeignStatusAndToleratesBadBirthDate() {
        // The string "true" still counts as foreign, and an explicit foreignStatus wins over the
        // ACTIVE default. A slash-separated birth date is not read as an ISO date, so the age is
        // left null instead of failing the conversion.
        EsDocMapper doc = listener.convertToEsDoc("D2", Map.of("isForeign", "true", "foreignStatus", "REVOKED",
                "patient", Map.of("birthDate", "1980/01/01")));
        assertThat(doc.getForeignStatus()).isEqualTo("REVOKED");
        assertThat(doc.getAgeAtVisit()).isNull();

        // A local document gets no foreign status at all.
        EsDocMapper local = listener.convertToEsDoc("D3", Map.of("isForeign", false));
        assertThat(local.getIsForeign()).isFalse();
        assertThat(local.getForeignStatus()).isNull();

        // The equality check shows that a non-map source yields a document with only the id set
        // and every other field at its default.
        EsDocMapper onlyId = new EsDocMapper();
        onlyId.setIndexId("D4");
        assertThat(listener.convertToEsDoc("D4", "not a map")).isEqualTo(onlyId);
    }

    @Test
    void handleDocArchivedDispatchesByAction() {
        // A missing docId and the unknown action ARCHIVE_ALL both leave the service untouched.
        listener.handleDocArchived(Map.of("action", "DELETE_INDEX"));
        listener.handleDocArchived(Map.of("docId", "D1", "action", "ARCHIVE_ALL"));
        verifyNoInteractions(searchService);

        // A numeric docId is passed on as its string form, "1001".
        listener.handleDocArchived(Map.of("docId", 1001, "action", "DELETE_INDEX"));
        verify(searchService).deleteDocument("1001");

        // With no action the message is synced: sourceData is converted and sent along with the
        // id.
        listener.handleDocArchived(Map.of("docId", "D1", "sourceData", Map.of("docTitle", "出院小结")));
        verify(searchService).syncDocument(eq("D1"), argThat(d -> d instanceof EsDocMapper m
                && "D1".equals(m.getIndexId()) && "出院小结".equals(m.getDocTitle())));
    }

    @Test
    void handleDocArchivedWrapsOnlyNonBizFailures() {
        // The Mockito setups are keyed by id: D1 fails with a plain runtime error, and D2 fails
        // with a business error.
        doThrow(new IllegalStateException("es down")).when(searchService).syncDocument(eq("D1"), any());
        BizException original = new BizException(ErrorCode.ES_INDEX_ERROR, "索引失败");
        doThrow(original).when(searchService).syncDocument(eq("D2"), any());

        // SYNC_INDEX takes the sync path. The plain error is wrapped as ES_SYNC_ERROR and kept as
        // the cause.
        assertThatThrownBy(() -> listener.handleDocArchived(Map.of("docId", "D1", "action", "SYNC_INDEX")))
                .isInstanceOf(BizException.class)
                .hasCauseInstanceOf(IllegalStateException.class)
                .extracting(e -> ((BizException) e).getErrorCode()).isEqualTo(ErrorCode.ES_SYNC_ERROR);
        // isSameAs proves the business exception is rethrown as the same object, not wrapped.
        assertThatThrownBy(() -> listener.handleDocArchived(Map.of("docId", "D2"))).isSameAs(original);
    }
}
