/*
 * Checks the cross-hospital document view endpoint end to end through MockMvc. A caller who holds
 * a foreign access token gets the source hospital's stored file streamed back. A caller without
 * one gets a 403 result body. Both calls must append a record to the operation log. The assertions
 * read the newest line of that log, so they expect the call's record to be the last one written.
 */
package com.weldanex.search.controller;

import static org.assertj.core.api.Assertions.assertThat;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.asyncDispatch;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.request;

import com.weldanex.search.support.IndexedDocumentsTestBase;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

class ForeignDocumentViewTest extends IndexedDocumentsTestBase {

    /** Where the operation log stand-in keeps the records it receives. */
    private static final Path OPERATION_LOG = Path.of("stubs/services/logs/operation-log.jsonl");

    /**
     * The log holds one JSON record per line. An empty file makes the index -1, and get then
     * throws IndexOutOfBoundsException.
     */
    private String lastOperationLog() throws Exception {
        List<String> lines = Files.readAllLines(OPERATION_LOG);
        return lines.get(lines.size() - 1);
    }

    @Test
    void streamsTheSourceHospitalsFileToATokenHolderAndLogsTheCall() throws Exception {
        // The caller is chosen by the X-User-Id header. This test passes only if doc_card holds a
        // live foreign token for F-1001. The request only starts async processing here.
        MvcResult started = mvc.perform(get("/search/foreign/view/F-1001").header("X-User-Id", "doc_card"))
                .andExpect(request().asyncStarted())
                .andReturn();
        // asyncDispatch resumes the started request, so the streamed body and its content type can
        // be read.
        byte[] body = mvc.perform(asyncDispatch(started))
                .andExpect(content().contentTypeCompatibleWith("text/plain"))
                .andReturn().getResponse().getContentAsByteArray();

        // Compares byte for byte with the file kept in storage under the same document id.
        assertThat(body).isEqualTo(Files.readAllBytes(Path.of("stubs/services/storage/F-1001.txt")));
        // costTimeMs is checked only for presence, since its value changes from run to run.
        assertThat(lastOperationLog()).contains("\"title\":\"跨院文档调阅\"", "\"businessType\":\"EXPORT\"",
                "\"userId\":\"doc_card\"", "\"success\":true", "\"costTimeMs\":");
    }

    @Test
    void aUserWithoutTokenGetsForeignTokenInvalid() throws Exception {
        // The denied call is not expected to start async processing. The refusal is carried in the
        // JSON body's code and msg fields.
        mvc.perform(get("/search/foreign/view/F-1001").header("X-User-Id", "doc_neur"))
                .andExpect(jsonPath("$.code").value(403))
                .andExpect(jsonPath("$.msg").value("外院访问令牌不存在或已过期"));

        // A refused view is logged too, with success false.
        assertThat(lastOperationLog()).contains("\"userId\":\"doc_neur\"", "\"success\":false");
    }
}
