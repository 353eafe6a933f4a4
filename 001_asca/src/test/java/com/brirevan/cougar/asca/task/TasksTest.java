package com.brirevan.cougar.asca.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.Spy;
import org.mockito.MockitoAnnotations;

import com.healthmarketscience.jackcess.ColumnBuilder;
import com.healthmarketscience.jackcess.DataType;
import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.TableBuilder;

import com.brirevan.cougar.asca.TestSeries;
import com.brirevan.cougar.asca.loader.Context;
import com.brirevan.cougar.asca.loader.impl.MappingSwipeLoader;
import com.brirevan.cougar.asca.loader.mapping.MappingInfo;
import com.brirevan.cougar.asca.misc.LockProvider;
import com.brirevan.cougar.asca.model.Configuration;
import com.brirevan.cougar.asca.service.AscaManager;
import com.brirevan.cougar.asca.service.impl.SyncCommandExecutor;

class TasksTest {

    @Mock
    AscaManager ascaManager;
    @Mock
    SwipeCollectorTask collector;
    @Spy
    LockProvider lockProvider = new LockProvider();
    @InjectMocks
    LongSweeperTask sweeper;
    @InjectMocks
    UpdateCheckerTask updateChecker;

    @BeforeEach
    void mocks() {
        MockitoAnnotations.openMocks(this);
    }

    static String stdout(Runnable run) {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            run.run();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    @Test
    void sweepReloadsOnlyDaysWhoseCsvHasMoreLinesThanWereRead(@TempDir File folder) throws Exception {
        DateTime today = DateTime.now().withMillisOfDay(0);
        DateTime d1 = today.minusDays(1);
        DateTime d2 = today.minusDays(2);
        DateTime d3 = today.minusDays(3);
        DateTime d4 = today.minusDays(4);
        MappingInfo info = new MappingInfo();
        info.setFileType("csv");
        info.setFileLocation(folder.getPath());
        info.setFileDateFormat("yyyyMMdd");
        Configuration config = new Configuration();
        config.setMappingInfo(info);
        Files.writeString(new File(folder, config.getInputFileName(d1)).toPath(), "a\nb\nc");
        Files.writeString(new File(folder, config.getInputFileName(d2)).toPath(), "a\nb");
        Files.writeString(new File(folder, config.getInputFileName(d3)).toPath(), "a\nb\n");
        when(ascaManager.getConfiguration()).thenReturn(config);
        when(ascaManager.getReadSwipeCount(any(), any())).thenReturn(2L);
        inject(sweeper, "loader", new MappingSwipeLoader(ascaManager));

        sweeper.processSwipesForDateRange(d4, d1, false);

        verify(collector).load(d1, 0L, true);
        verify(collector, never()).load(eq(d2), anyLong(), eq(true));
        verify(collector, never()).load(eq(d3), anyLong(), eq(true));
        verify(ascaManager, never()).getReadSwipeCount(eq(d4), any());
    }

    @Test
    void databaseSourceGivenAsASelectStatementIsRunAsItIs(@TempDir File folder) throws Exception {
        DateTime today = DateTime.now().withMillisOfDay(0);
        try (Database db = DatabaseBuilder.create(Database.FileFormat.V2010, new File(folder, "gate.accdb"))) {
            new TableBuilder("Swipes").addColumn(new ColumnBuilder("EmpNo", DataType.TEXT))
                    .addColumn(new ColumnBuilder("SwipeTime", DataType.SHORT_DATE_TIME)).toTable(db)
                    .addRow("E001", today.plusHours(9).toDate());
        }
        Configuration config = new Configuration();
        config.setDataPath(folder.getPath());
        config.setMappingInfo(new com.fasterxml.jackson.databind.ObjectMapper().readValue(String.format("{\"fileType\":\"jdbc\",\"dbProvider\":\"msaccess\",\"fileLocation\":\"%s\",\"dbName\":\"gate\","
                + "\"dbSwipeTable\":\"select EmpNo, SwipeTime from Swipes\",\"mapping\":[{\"source\":\"EmpNo\",\"destination\":\"employeeno\"},"
                + "{\"source\":\"SwipeTime\",\"destination\":\"datetime\"}]}", folder.getPath()), MappingInfo.class));
        when(ascaManager.getConfiguration()).thenReturn(config);
        // The mocked manager links no database, so the statement runs on the file itself, as it
        // runs on any other JDBC source.
        Context context = new Context();
        context.setConfiguration(config);
        context.setDate(today);

        assertEquals(1, new MappingSwipeLoader(ascaManager).load(context).getCount());
    }

    @Test
    void mediumSweepReloadsYesterdayAndToday() throws Exception {
        SwipeCollectorTask real = new SwipeCollectorTask();
        inject(real, "lockProvider", lockProvider);
        SwipeCollectorTask task = org.mockito.Mockito.spy(real);
        org.mockito.Mockito.doNothing().when(task).load(any(), anyLong(), eq(true));

        task.backSweep();

        DateTime today = DateTime.now().withTime(0, 0, 0, 0);
        verify(task).load(today.minusDays(1), 0L, true);
        verify(task).load(today, 0L, true);
    }

    @Test
    void syncCommandReloadsEveryDayOfItsRange() throws Exception {
        LongSweeperTask range = org.mockito.Mockito.mock(LongSweeperTask.class);
        SyncCommandExecutor executor = new SyncCommandExecutor();
        inject(executor, "lockProvider", lockProvider);
        inject(executor, "longSweeperTask", range);

        executor.execute(List.of(Map.of("fromDate", "2026-12-20", "toDate", "2026-12-22T10:15:00")));

        verify(range).processSwipesForDateRange(DateTime.parse("2026-12-20"), DateTime.parse("2026-12-22"), true);
        assertEquals("sync", executor.getSupportedCommand());
    }

    @Test
    void updateCheckPassesTheProxyAndRunsAScheduledUpdate() {
        Configuration config = new Configuration();
        config.setProxyHost("proxy.local");
        config.setProxyPort(3128);
        when(ascaManager.getConfiguration()).thenReturn(config);
        System.setProperty("install4j.updateScheduled", "true");
        try {
            String out = stdout(updateChecker::run);
            assertTrue(out.contains("application 626 launched with [-DproxySet=true, -DproxyHost=proxy.local, -DproxyPort=3128]"), out);
            assertTrue(out.contains("scheduled update run with [-q]"), out);
        } finally {
            System.clearProperty("install4j.updateScheduled");
        }
    }

    @Test
    void numberSeriesListsTheNumbersWhoseDigitSumSumsToNine() {
        String[] lines = stdout(() -> TestSeries.main(new String[0])).split("\\R");
        assertEquals("Final Sum: 9 num: 7002", lines[0]);
        assertTrue(List.of(lines).contains("Final Sum: 9 num: 7299"));
        assertEquals(111, lines.length);
    }

    static void inject(Object target, String field, Object value) throws Exception {
        java.lang.reflect.Field f = target.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.set(target, value);
    }
}
