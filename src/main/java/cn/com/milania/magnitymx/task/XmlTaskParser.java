/*
 * Builds TaskData from an XML task file with Android's pull parser, matching elements only by tag
 * name. A "target" start tag opens a new parent item, and its closing tag adds that item to
 * TaskData. In between, "id" and "name" elements fill in the parent. Each element whose name
 * contains "part" adds a child that copies the parent's id at that moment. An id element must
 * therefore come before the part elements for the children to get it. "title" sets the base name.
 */
package cn.com.milania.magnitymx.task;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;

public class XmlTaskParser implements ITaskParser {

    @Override
    public TaskData parse(File taskFile) throws Exception {
        // A missing file raises FileNotFoundException before any parsing starts.
        if (!taskFile.exists()) {
            throw new FileNotFoundException();
        }

        TaskData taskData = null;
        TreeItem parent = null;
        int eventType = -1;
        final XmlPullParser parser = Xml.newPullParser();
        try (InputStream stream = new FileInputStream(taskFile)) {
            parser.setInput(stream, "UTF-8");
            eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        taskData = new TaskData();
                        break;
                    case XmlPullParser.START_TAG:

                        if (parser.getName().equals("title")) {
                            // next() moves onto the element's text event so getText can read it;
                            // the loop's own next() then moves past it.
                            parser.next();
                            taskData.setBaseName(parser.getText());
                        } else if (parser.getName().equals("target")) {
                            parent = new TreeItem();
                        } else if (parser.getName().equals("id")) {
                            parser.next();
                            parent.setId(Integer.parseInt(parser.getText()));
                        } else if (parser.getName().equals("name")) {
                            parser.next();
                            parent.setName(parser.getText());
                        } else if (parser.getName().contains("part")) {
                            parser.next();
                            TreeItem item = new TreeItem(parser.getText(), parent.getId(), null);
                            parent.addChild(item);
                        }

                        break;
                    case XmlPullParser.END_TAG:
                        if (parser.getName().equals("target")) {
                            taskData.addParent(parent);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
        }
        if (null != taskData) {
            // Marks the tree as XML-sourced, the opposite of the database parser's flag.
            taskData.setSqliteFlag(false);
        }
        return taskData;
    }

    @Override
    public String[] parseTask(File taskFile, long taskId, long[] ids) throws Exception {

        //not support yet

        return new String[0];
    }

    @Override
    public String[] parseFirstTask(File taskFile, long[] ids) throws Exception {
        // not support yet
        return new String[0];
    }
}
