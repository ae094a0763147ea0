package com.velrovex.chameleon;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineTest {
    @ClassRule
    public static TemporaryFolder folder = new TemporaryFolder();

    static final String DEFINITIONS = "# test definitions\n"
            + "config standard\n"
            + "config alternate |^~\\&\n"
            + "message ADT_A01 ADT^A01,ADT^A04 MSH-10 PID-1:Integer PID-3 PID-5 PID-7:DateTime PID-8 PV1-3 OBX-5:Integer NK1*\n"
            + "message ACK ACK MSH-10 MSA-2\n"
            + "ack ACK\n";

    static final String MESSAGE = "MSH|^~\\&|SEND|FAC|RECV|RFAC|20240229134500||ADT^A01^ADT_A01|MSG0001|P|2.5\r"
            + "PID|7||12345||Doe^John||19800101123000+0100|\"\"\r"
            + "PV1|1|I\r"
            + "OBX|1|NM|||abc\r"
            + "NK1|1|Doe^Jane\r"
            + "NK1|2|Doe^Jim\r";

    /** An engine as a caller writes one: it keeps what it is told. */
    static class TestEngine extends Engine {
        final List<String> logged = new ArrayList<>();
        final List<String> errors = new ArrayList<>();

        TestEngine(String definitions) throws Exception {
            addLog(logged::add);
            File file = folder.newFile();
            Files.writeString(file.toPath(), definitions);
            load(file.getPath());
        }

        protected void errorEvent(Exception e, String detail) {
            errors.add(((ChameleonException) e).getParameter("column") + "=" + detail);
        }

        int parseInto(String message, Table table) throws ChameleonException {
            return parse(message, table);
        }
    }

    TestEngine engine;

    @Before
    public void load() throws Exception {
        engine = new TestEngine(DEFINITIONS);
    }

    @Test
    public void loadListsMessagesConfigurationsAndVersions() throws Exception {
        assertEquals(2, engine.countOfMessage());
        assertEquals("ADT_A01", engine.messageName(0));
        assertEquals(2, engine.countOfMessageIdentifier(0));
        assertEquals("ADT^A04", engine.messageIdentity(0, 2));
        assertEquals(2, engine.countOfConfig());
        assertEquals("alternate", engine.configName(1));
        assertEquals(1, engine.ackMessageIndex());
        assertEquals(-1, engine.ignoreMessageIndex());
        assertTrue(engine.majorVersion() > 0 && engine.minorVersion() >= 0 && engine.buildNumber() > 0);
        try {
            engine.messageIdentity(0, 3);
            fail();
        } catch (ChameleonException e) {
            assertEquals("3", e.getParameter("instance"));
        }
        try {
            engine.load("/no/such/definitions.def");
            fail();
        } catch (ChameleonException e) {
            assertEquals("/no/such/definitions.def", e.getParameter("file"));
        }
        try {
            new TestEngine("message BAD ADT^A01 PID-x\n");
            fail();
        } catch (ChameleonException e) {
            assertEquals("1", e.getParameter("line"));
        }
    }

    @Test
    public void parseFillsTypedCellsAndSubTables() throws ChameleonException {
        Table table = new Table();
        assertEquals(0, engine.parseInto(MESSAGE, table));
        assertEquals("ADT_A01", table.tableName());
        assertEquals("MSG0001", table.getString(0, table.columnIndex("MSH-10")));
        assertEquals(7, table.getInteger(0, table.columnIndex("PID-1")).intValue());
        assertEquals("Doe^John", table.getString(0, table.columnIndex("PID-5")));
        ChameleonDateTime born = table.getDate(0, table.columnIndex("PID-7"));
        assertEquals("1980-01-01 12:30", born.format("%Y-%m-%d %H:%M"));
        assertEquals(60, born.offsetInMinutes());
        assertEquals(TableState.PresentButNull, table.getState(0, table.columnIndex("PID-8")));
        assertTrue(table.isNull(0, table.columnIndex("PV1-3")));
        assertEquals(TableState.Empty, table.getState(0, table.columnIndex("PV1-3")));
        assertEquals(TableState.Invalid, table.getState(0, table.columnIndex("OBX-5")));
        assertEquals(List.of("OBX-5=abc"), engine.errors);
        assertEquals(TableState.Invalid, table.getState(1, 0));
        assertEquals(-1, table.columnIndex("ZZZ-1"));
        assertEquals(1, table.countOfSubTable());
        Table kin = table.subTable(0, table.columnIndex("NK1"));
        assertEquals(2, kin.countOfRow());
        assertEquals("NK1|2|Doe^Jim", kin.getString(1, 0));
        String dump = table.toString();
        assertTrue(dump, dump.contains("MSG0001\t7\t12345\tDoe^John\t19800101123000+0100\t\"\"\t\t\t\n"));
        assertTrue(dump, dump.contains(" NK1|1|Doe^Jane\n"));
        try {
            table.getString(0, table.columnIndex("PID-1"));
            fail();
        } catch (ChameleonException e) {
            assertEquals("1", e.getParameter("column"));
        }
    }

    @Test
    public void unknownSegmentsAndIdentities() throws Exception {
        String withUnknown = MESSAGE + "ZZ1|x\r";
        engine.setRejectBadSegmentGrammar(true);
        try {
            engine.parseInto(withUnknown, new Table());
            fail();
        } catch (ChameleonException e) {
            assertEquals("ZZ1", e.getParameter("segment"));
        }
        engine.setRejectBadSegmentGrammar(false);
        assertEquals(0, engine.parseInto(withUnknown, new Table()));
        assertEquals(1, engine.logged.size());
        assertTrue(engine.logged.get(0).contains("ZZ1"));
        String unknown = "MSH|^~\\&|A|B|C|D|20240101||XYZ^Q01|1|P|2.5\r";
        try {
            engine.parseInto(unknown, new Table());
            fail();
        } catch (ChameleonException e) {
            assertEquals("XYZ^Q01", e.getParameter("identity"));
        }
        TestEngine ignoring = new TestEngine(DEFINITIONS + "message IGNORED ZZZ^Z00\nignore IGNORED\n");
        Table untouched = new Table();
        assertEquals(2, ignoring.parseInto(unknown, untouched));
        assertEquals(0, untouched.countOfColumn());
        try {
            engine.parseInto("PID|1\r", new Table());
            fail();
        } catch (ChameleonException e) {
            assertTrue(e.getMessage().contains("MSH"));
        }
    }

    @Test
    public void generatesAMessageBuiltFromScratch() throws ChameleonException {
        Message message = new Message(engine, 0);
        message.setString(0, message.columnIndex("MSH-10"), "CTRL1");
        message.setInteger(0, message.columnIndex("PID-1"), 3);
        message.setString(0, message.columnIndex("PID-3"), "999");
        ChameleonDateTime date = new ChameleonDateTime(new DblDate(36585.5));
        date.setOffsetInMinutes((short) -300, (short) 1);
        message.setDate(0, message.columnIndex("PID-7"), date);
        Table kin = message.subTable(0, message.columnIndex("NK1"));
        kin.addRow();
        kin.setString(0, 0, "NK1|1|Roe^Ann");
        String text = message.generateMessage();
        assertEquals("MSH|^~\\&|||||||ADT^A01|CTRL1\rPID|3||999||||20000229120000-0500|\rPV1|||\rOBX|||||\r"
                + "NK1|1|Roe^Ann\r", text);
        Table parsed = new Table();
        assertEquals(0, engine.parseInto(text, parsed));
        assertEquals(-300, parsed.getDate(0, parsed.columnIndex("PID-7")).offsetInMinutes());
        assertEquals(1, parsed.subTable(0, parsed.columnIndex("NK1")).countOfRow());
        try {
            message.generateMessage();
            fail();
        } catch (ChameleonException e) {
            assertTrue(e.getMessage().startsWith("Illegal call to generateMessage"));
        }
        try {
            new Message(engine, 0, parsed.handle()).generateMessage();
            fail();
        } catch (ChameleonException e) {
            assertTrue(e.getMessage().startsWith("Illegal call to generateMessage"));
        }
        try {
            message.addRow();
            fail();
        } catch (ChameleonException e) {
            assertEquals("addRow() method not used for message object.", e.getMessage());
        }
    }

    @Test
    public void translatesToXmlAndBack() throws ChameleonException {
        String xml = engine.translateMessageToXml(MESSAGE);
        assertTrue(xml, xml.startsWith("<ADT_A01><MSH><MSH.1>|</MSH.1><MSH.2>^~\\&amp;</MSH.2><MSH.3>SEND</MSH.3>"));
        assertTrue(xml, xml.contains("<PV1><PV1.1>1</PV1.1><PV1.2>I</PV1.2></PV1>"));
        assertEquals(MESSAGE, engine.translateXmlToMessage(xml));
        try {
            engine.translateXmlToMessage("<ADT_A01><MSH><MSH.3>x</MSH.4></MSH></ADT_A01>");
            fail();
        } catch (ChameleonException e) {
            assertTrue(e.getMessage().contains("XML"));
        }
    }

    @Test
    public void writesASchemaNamingEachMessage() throws Exception {
        File schema = new File(folder.getRoot(), "messages.xsd");
        engine.generateSchema(schema.getPath());
        String text = Files.readString(schema.toPath());
        assertTrue(text, text.contains("<xs:element name=\"ADT_A01\">") && text.contains("<xs:element name=\"ACK\">"));
        assertTrue(text, text.contains("<xs:element name=\"NK1\""));
        try {
            engine.generateSchema("/no/such/dir/messages.xsd");
            fail();
        } catch (ChameleonException e) {
            assertEquals("/no/such/dir/messages.xsd", e.getParameter("file"));
        }
    }

    @Test
    public void acknowledgesWithTheControlId() throws ChameleonException {
        String ack = engine.generateAckFromMessage(MESSAGE);
        assertTrue(ack, ack.startsWith("MSH|^~\\&|RECV|RFAC|SEND|FAC|20"));
        assertTrue(ack, ack.endsWith("||ACK^A01|MSG0001|P|2.5\rMSA|AA|MSG0001\r"));
        Table table = new Table();
        assertEquals(engine.ackMessageIndex(), engine.parseInto(ack, table));
        assertEquals("MSG0001", table.getString(0, table.columnIndex("MSA-2")));
    }

    @Test
    public void transformsToAConfigurationChangedThroughConfig() throws ChameleonException {
        engine.setCurrentConfigIndex(1);
        Config config = engine.config();
        assertEquals(4, config.countOfDelimiter());
        config.setDelimiterChar(0, '\n');
        config.setDelimiterChar(1, '#');
        config.setDelimiterChar(2, '!');
        config.setRepeatCharacter('@');
        config.release();
        engine.setCurrentConfigIndex(0);
        assertEquals("MSH#!@\\&#A#B\nPID#1##x!y@z\n", engine.transformMessage("MSH|^~\\&|A|B\rPID|1||x^y~z\r", 1, 0));
        assertEquals(0, engine.inConfigIndex());
        assertEquals(1, engine.outConfigIndex());
        assertEquals(0, engine.currentConfigIndex());
        try {
            engine.setCurrentConfigIndex(2);
            fail();
        } catch (ChameleonException e) {
            assertEquals("2", e.getParameter("config"));
        }
    }

    @Test
    public void makesMessagesPrintable() throws ChameleonException {
        assertEquals("A\nB\\x0BC\tD", engine.makeMessagePrintable("A\rB\u000bC\tD"));
    }

    @Test
    public void configReleasedTwiceLeavesTheEnginesConfigurationUsable() throws ChameleonException {
        Config config = engine.config();
        config.release();
        config.release();
        assertEquals("standard", engine.configName(0));
        assertEquals('|', engine.config().getDelimiterChar(1));
    }
}
