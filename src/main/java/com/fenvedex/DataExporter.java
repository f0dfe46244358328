/*
 * Writes the database as one XML document: a schema element, which the metadata fills by writing
 * to the same writer, then an objects element filled page by page. Pages come from an
 * ObjectIterator over the storage; each is read as a RecordStore, which reports its objects,
 * fields and values to the inner Writer visitor. The visitor turns those calls into nested
 * elements through the shared field out. Both reading phases hold the database's monitor, and out
 * is closed in a finally block whether or not an exception ends the export.
 */
package com.fenvedex;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;
import java.util.Locale;

/**
 * Exports the content of the database to an XML file: the schema of the stored classes, then
 * every object of the record pages with its fields, as the types' visitContent report them.
 */
public final class DataExporter extends ToolTask {

    private StoreManager database;
    private String path;
    private XmlWriter out;

    public DataExporter(StoreManager database, String path) {
        this.database = database;
        this.path = path;
    }

    public void execute() throws Throwable {
        logMessage("Exporting the database to " + path);
        out = new XmlWriter(path);
        try {
            out.print("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            out.startElement("database");
            out.startElement("schema");
            synchronized (database) {
                database.getMetadata().scanReferences(out);
            }
            out.endElement("schema");
            out.startElement("objects");
            ObjectIterator iterator = new ObjectIterator(database.getStorage());
            FieldVisitor visitor = new Writer();
            int i = 0;
            BufferSegment page;
            synchronized (database) {
                while ((page = iterator.next()) != null) {
                    ((RecordStore) page).readInto(visitor, database.getClassRegistry());
                    if (++i % 100 == 0) {
                        setStatus("Exporting - " + i + " pages written");
                        // wait(1) on the monitor held here releases it for up to a millisecond, so
                        // other threads synchronized on the database can run between batches of
                        // 100 pages. checkCancelled then gives the task a point to stop. For
                        // example, after the 200th page the status reads "Exporting - 200 pages
                        // written".
                        database.wait(1);
                        checkCancelled();
                    }
                }
            }
            out.endElement("objects");
            out.endElement("database");
            out.println();
        } finally {
            // The "Export completed" status below is set only after a normal finish, since an
            // exception leaves the method once out is closed.
            out.close();
        }
        setStatus("Export completed");
    }

    public String toString() {
        return "Exporter";
    }

    /** Writes each reported value as an element, or as the text of the current element. */
    private final class Writer extends NullVisitor {

        /**
         * Every primitive and value object is written as escaped text from String.valueOf, so a
         * null string becomes the text "null".
         */
        private void value(Object value) {
            out.printEscaped(String.valueOf(value));
        }

        /**
         * An object's element opens here and stays open while its fields are reported, and
         * visitLongRange closes it, so the record reader must call these two in pairs for the XML
         * to nest. For example, id 42 of class a.B gives <object id="42" class="a.B">.
         */
        public void visitLongRef(long objectId, ClassMetaBase type) {
            out.startElement("object id=\"" + objectId + "\" class=\"" + type.getClassName() + "\"");
        }

        public void visitLongRange(long objectId, ClassMetaBase type) {
            out.endElement("object");
        }

        public void visitField(FieldInfo field) {
            out.startElement(field.getName());
        }

        public void visitFieldEnd(FieldInfo field) {
            out.endElement(field.getName());
        }

        /**
         * A reference is written as an empty ref element carrying the referenced key, not as the
         * referenced object's content.
         */
        public void visitLongKey(long key) {
            out.startElement("ref id=\"" + key + "\"");
            out.endElement("ref");
        }

        public void visitNull() {
            out.startElement("null");
            out.endElement("null");
        }

        public void beginType(ClassMetaBase type, ClassMetaBase context) {
            out.startElement("value class=\"" + type.getClassName() + "\"");
        }

        public void endType(ClassMetaBase type, ClassMetaBase context) {
            out.endElement("value");
        }

        public void visitBoolean(boolean b) { value(Boolean.valueOf(b)); }
        public void visitByte(byte b) { value(Byte.valueOf(b)); }
        public void visitInt(int i) { value(Integer.valueOf(i)); }
        public void visitChar(char c) { value(Character.valueOf(c)); }
        public void visitShort(int s) { value(Integer.valueOf(s)); }
        public void visitLong(long l) { value(Long.valueOf(l)); }
        public void visitFloat(float v) { value(Float.valueOf(v)); }
        public void visitDouble(double v) { value(Double.valueOf(v)); }
        public void visitString(String text) { value(text); }
        /**
         * A date is written as its milliseconds since the epoch from getTime, not as formatted
         * text.
         */
        public void visitDate(Date date, ClassMetaBase type) { value(Long.valueOf(date.getTime())); }
        public void visitLocale(Locale locale) { value(locale); }
        public void visitBigInteger(BigInteger number) { value(number); }
        public void visitBigDecimal(BigDecimal number) { value(number); }
    }
}
