/*
 * Base class for integration tests that run the whole application through Spring Boot and MockMvc
 * against one Elasticsearch index filled with five documents. indexDocuments runs before every
 * test but does its work only once. It recreates the index, sends the documents as queue messages
 * built by document, and polls through awaitIndexed until the listener has written all of them.
 * The static indexed flag lets later tests skip this setup, and reindexBeforeNextTest clears it
 * for a test that deleted the index.
 */
package com.weldanex.search.support;

import static org.assertj.core.api.Assertions.assertThat;

import co.elastic.clients.elasticsearch.ElasticsearchClient;

import com.weldanex.api.client.vector.EmbeddingService;
import com.weldanex.common.mq.MessageProducer;
import com.weldanex.search.config.SearchRabbitMqConfig;
import com.weldanex.search.service.IndexService;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

/**
 * Runs the whole service against the stand-ins (bash stubs/start.sh) and indexes a fixed set of documents
 * once, through the document-sync queues.
 */
@SpringBootTest
@AutoConfigureMockMvc
public abstract class IndexedDocumentsTestBase {

    /**
     * The count query uses this name directly; it has to be the index that IndexService creates
     * and the listener writes to, or awaitCount never finds the documents.
     */
    protected static final String INDEX = "medical_doc_index";

    /**
     * Static so that it survives JUnit's new test instance per method and is shared by every
     * subclass in the JVM.
     */
    private static boolean indexed;

    @Autowired
    protected MockMvc mvc;
    @Autowired
    @Qualifier("messageProducer")
    protected MessageProducer producer;
    @Autowired
    protected IndexService indexService;
    @Autowired
    protected ElasticsearchClient esClient;
    @Autowired
    protected EmbeddingService embeddingService;

    @BeforeEach
    @SuppressWarnings("unchecked")
    void indexDocuments() throws Exception {
        if (indexed) {
            return;
        }
        // Dropping an index left by an earlier run keeps awaitIndexed from counting old copies of
        // the same ids before the listener has written the new ones.
        if (indexService.existsIndex()) {
            indexService.deleteIndex();
        }
        indexService.initIndex();
        archive(document("T-CARD-1", "CARD", "心内科", "I10", "原发性高血压", "头痛头晕三天", "血压控制不佳，调整降压药物",
                "OUTPATIENT", "OUTPATIENT_RECORD", "CLINICAL", "1960-01-01", "李医生", "2026-01-10T08:00:00"));
        archive(document("T-CARD-2", "CARD", "心内科", "I25", "冠心病", "胸闷胸痛一周", "冠脉造影提示狭窄，予支架植入后出院",
                "INPATIENT", "DISCHARGE_SUMMARY", "DISCHARGE", "1990-06-01", "王医生", "2026-02-20T10:00:00"));
        archive(document("T-NEUR-1", "NEUR", "神经内科", "G43", "偏头痛", "反复头痛一年", "头颅CT未见异常，予止痛治疗",
                "OUTPATIENT", "OUTPATIENT_RECORD", "CLINICAL", "1985-03-03", "张医生", "2026-03-05T14:00:00"));
        Map<String, Object> noVector = document("T-NOVEC", "CARD", "心内科", "I10", "高血压", "头晕", "血压偏高",
                "OUTPATIENT", "OUTPATIENT_RECORD", "CLINICAL", "1970-01-01", "李医生", "2026-01-20T09:00:00");
        ((Map<String, Object>) ((Map<String, Object>) noVector.get("sourceData")).get("clinical")).remove("clinicalVector");
        archive(noVector);
        Map<String, Object> foreign = document("F-1001", "CARD", "心内科", "I10", "高血压", "头晕乏力", "外院复查血压稳定",
                "OUTPATIENT", "REPORT", "REPORT", "1975-05-05", "周医生", "2026-02-01T09:00:00");
        ((Map<String, Object>) foreign.get("sourceData")).putAll(Map.of("isForeign", true, "sourceOrgId", "ORG-B"));
        producer.send(SearchRabbitMqConfig.DOC_GENERATED_EXCHANGE, SearchRabbitMqConfig.DOC_GENERATED_ROUTING_KEY, foreign);
        awaitIndexed("T-CARD-1", "T-CARD-2", "T-NEUR-1", "T-NOVEC", "F-1001");
        // Set only after all five were counted, so if awaitIndexed fails the next test runs the
        // whole setup again.
        indexed = true;
    }

    /** Lets the next test index the documents again (after the index was deleted). */
    protected static void reindexBeforeNextTest() {
        indexed = false;
    }

    protected void archive(Map<String, Object> message) {
        producer.send(SearchRabbitMqConfig.DOC_ARCHIVED_EXCHANGE, SearchRabbitMqConfig.DOC_ARCHIVED_ROUTING_KEY, message);
    }

    /** A SYNC_INDEX message as the archive service sends it; the clinical vector comes from the embedding service. */
    protected Map<String, Object> document(String docId, String dept, String deptName, String diagnosisCode,
                                           String diagnosisName, String chiefComplaint, String summary, String visitType,
                                           String docType, String category, String birthDate, String creator,
                                           String createTime) {
        // Arrays.asList would throw on a null array, so each document needs a vector from the
        // embedding service; the vector is computed from the diagnosis name plus the chief
        // complaint.
        Map<String, Object> clinical = new HashMap<>(Map.of("visitType", visitType, "diagnosisCode", diagnosisCode,
                "diagnosisName", diagnosisName, "chiefComplaint", chiefComplaint, "summaryConclusion", summary,
                "clinicalVector", Arrays.asList(embeddingService.getVector(diagnosisName + chiefComplaint))));
        // Map.of takes at most ten key-value pairs and this map already has ten, so pages,
        // metadata and tags are added with putAll below.
        Map<String, Object> source = new HashMap<>(Map.of("docId", docId, "docTitle", diagnosisName + "病历",
                "docType", docType, "docCategory", category, "orgId", "ORG-A", "orgName", "第一人民医院",
                "createTime", createTime,
                "patient", Map.of("patientId", "P-" + docId, "patientName", "患者" + docId, "genderCode", "M",
                        "birthDate", birthDate),
                "provider", Map.of("creatorId", "U-" + creator, "creatorName", creator, "creatorDeptCode", dept,
                        "creatorDeptName", deptName),
                "clinical", clinical));
        source.putAll(Map.of("pages", List.of(Map.of("pageIndex", 1, "content", chiefComplaint)),
                "metadata", Map.of("ward", deptName + "病区"), "tags", Map.of("priority", "normal")));
        return new HashMap<>(Map.of("docId", docId, "action", "SYNC_INDEX", "sourceData", source));
    }

    /** Waits until every id is searchable, the listener having written it. */
    protected void awaitIndexed(String... ids) throws Exception {
        awaitCount(ids.length, ids);
    }

    /** Waits until that many of the ids are searchable. */
    protected void awaitCount(long expected, String... ids) throws Exception {
        // Starting at -1 makes the loop run even when expected is zero; it stops on a match or
        // after 100 rounds of 100 ms plus request time.
        long count = -1;
        for (int i = 0; i < 100 && count != expected; i++) {
            Thread.sleep(100);
            // Refreshing makes documents written since the last refresh visible to count, so the
            // wait does not depend on the index's own refresh interval.
            indexService.refreshIndex();
            // Counts only the given ids, so other documents in the index do not change the result.
            count = esClient.count(c -> c.index(INDEX).query(q -> q.ids(d -> d.values(List.of(ids))))).count();
        }
        assertThat(count).as("documents found of %s", List.of(ids)).isEqualTo(expected);
    }
}
