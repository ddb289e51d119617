/*
 * A journal entry that stamps its own creation time in the device's locale and time zone. It can
 * render itself as a single log line.
 */
package com.example.testjs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Запись журнала улья: имя улья, текст и время записи.
 */
public class Message {
    private final String name;
    private final String content;
    private final String time;

    public Message(String name, String content) {
        this.name = name;
        this.content = content;
        // Formatted once as dd.MM.yyyy HH:mm, so the entry keeps the time it was built rather than
        // the time it is shown.
        this.time = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault()).format(new Date());
    }

    public String getContent() {
        return content;
    }

    /** One line for the device's log: time, hive and text, line breaks turned into spaces. */
    public String getLog() {
        // \R matches \r\n as a single break. For example, "a\nb\r\nc" becomes "a b c" with single
        // spaces.
        return time + " " + name + ": " + content.replaceAll("\\R", " ");
    }
}
