/*
 * Drives the document sync listener through a live broker and Elasticsearch. Each test publishes
 * messages and then polls the index until the documents appear or disappear. One document arrives
 * through the archive path. The other is sent to the generated-document exchange without an action
 * field. Both must be indexed with fields mapped from their source data. A second test sends a
 * message whose createTime cannot be parsed and expects it to land in the dead letter queue.
 */
package com.weldanex.search.listener;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.InstanceOfAssertFactories.MAP;

import com.weldanex.search.config.SearchRabbitMqConfig;
import com.weldanex.search.es.EsDocMapper;
import com.weldanex.search.support.IndexedDocumentsTestBase;

import java.time.LocalDateTime;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.annotation.Autowired;

class DocSyncListenerFlowTest extends IndexedDocumentsTestBase {

    @Autowired
    private RabbitTemplate rabbitTemplate;
    @Autowired
    private AmqpAdmin amqpAdmin;

    @Test
    void archivedAndGeneratedMessagesAreIndexedAndDeleteIndexRemovesThem() throws Exception {
        archive(document("T-SYNC-1", "NEUR", "神经内科", "G40", "癫痫", "发作性抽搐", "脑电图异常",
                "INPATIENT", "DISCHARGE_SUMMARY", "DISCHARGE", "2000-06-15", "孙医生", "2026-04-01T10:00:00"));
        Map<String, Object> generated = document("T-SYNC-2", "CARD", "心内科", "I48", "房颤", "心悸", "心电图示房颤",
                "OUTPATIENT", "OUTPATIENT_RECORD", "CLINICAL", "1950-01-01", "钱医生", "2026-04-02T10:00:00");
        // With action removed, the generated message still has to be indexed, as the wait below
        // requires for T-SYNC-2.
        generated.remove("action");
        producer.send(SearchRabbitMqConfig.DOC_GENERATED_EXCHANGE, SearchRabbitMqConfig.DOC_GENERATED_ROUTING_KEY,
                generated);
        // Messages are consumed asynchronously, so the documents are read only after both ids show
        // up in the index.
        awaitIndexed("T-SYNC-1", "T-SYNC-2");

        EsDocMapper doc = esClient.get(g -> g.index(INDEX).id("T-SYNC-1"), EsDocMapper.class).source();
        assertThat(doc.getCreatorDept()).isEqualTo("NEUR");
        assertThat(doc.getDiagnosisName()).isEqualTo("癫痫");
        // Born 2000-06-15 and visited 2026-04-01, the June birthday has not yet passed in April,
        // so the age is 25 and not 26.
        assertThat(doc.getAgeAtVisit()).isEqualTo(25);
        assertThat(doc.getCreateTime()).isEqualTo(LocalDateTime.of(2026, 4, 1, 10, 0));
        assertThat(doc.getClinicalVector()).hasSize(1024);
        assertThat(doc.getPages()).extracting(EsDocMapper.PageContent::getContent).containsExactly("发作性抽搐");
        // Metadata is stored as a list of key/value maps rather than as a plain map.
        assertThat(doc.getMetadata()).containsExactly(Map.of("key", "ward", "value", "神经内科病区"));
        assertThat(esClient.get(g -> g.index(INDEX).id("T-SYNC-2"), EsDocMapper.class).source().getDocTitle())
                .isEqualTo("房颤病历");

        // DELETE_INDEX messages carry only the id. awaitCount(0, ...) then waits until neither
        // document can be found.
        archive(Map.of("docId", "T-SYNC-1", "action", "DELETE_INDEX"));
        archive(Map.of("docId", "T-SYNC-2", "action", "DELETE_INDEX"));
        awaitCount(0, "T-SYNC-1", "T-SYNC-2");
    }

    @Test
    @SuppressWarnings("unchecked")
    void aMessageThatFailsGoesToTheDeadLetterQueue() {
        // Purging first stops a leftover message from an earlier run from satisfying the receive
        // below.
        amqpAdmin.purgeQueue(SearchRabbitMqConfig.DEAD_LETTER_QUEUE, false);
        Map<String, Object> message = document("T-BAD", "CARD", "心内科", "I10", "高血压", "头晕", "血压偏高",
                "OUTPATIENT", "OUTPATIENT_RECORD", "CLINICAL", "1970-01-01", "李医生", "2026-01-20T09:00:00");
        ((Map<String, Object>) message.get("sourceData")).put("createTime", "not a time");
        // The unparseable createTime makes conversion fail, and the message is expected to be
        // dead-lettered.
        archive(message);

        // Waits up to 10_000 ms for a message and checks that it is the rejected one by its docId.
        assertThat(rabbitTemplate.receiveAndConvert(SearchRabbitMqConfig.DEAD_LETTER_QUEUE, 10_000))
                .asInstanceOf(MAP).containsEntry("docId", "T-BAD");
    }
}
