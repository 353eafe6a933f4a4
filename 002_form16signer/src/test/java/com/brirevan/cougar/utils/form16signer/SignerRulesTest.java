package com.brirevan.cougar.utils.form16signer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.brirevan.cougar.utils.form16signer.model.Version;
import com.brirevan.cougar.utils.form16signer.model.table.Record;
import com.brirevan.cougar.utils.form16signer.model.table.Record.Status;

class SignerRulesTest {

    @Test
    void minimumVersionRefusesOnlyOlderVersionsComparedByNumber() {
        Version minimum = new Version("1.0.10");
        assertTrue(minimum.allowed(new Version("1.0.9")));
        assertTrue(minimum.allowed(new Version("0.9")));
        assertFalse(minimum.allowed(new Version("1.0.10")));
        assertFalse(minimum.allowed(new Version("1.1")));
    }

    @Test
    void batchProgressAndStatusAddUpOverItsSubBatches() {
        Record record = new Record(11, 2025, null, null, null, null, "Sign", List.of("1", "2"));
        record.addDownload(1, 50f);
        record.addDownload(1, 100f);
        record.addDownload(2, 50f);
        assertEquals(75f, record.getDownload(), 0.001);

        record.setStatus(1, Status.COMPLETED);
        record.setStatus(2, Status.ERROR);
        assertEquals(Status.ERROR, record.getStatus());
        record.setSignStatus(1, Status.COMPLETED);
        // Phase statuses finish on the segments' overall statuses, one of which failed.
        assertEquals(Status.ERROR, record.getSignStatus());
    }
}
