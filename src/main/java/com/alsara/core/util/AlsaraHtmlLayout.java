package com.alsara.core.util;

import java.util.regex.Pattern;

import org.apache.log4j.HTMLLayout;
import org.apache.log4j.helpers.Transform;
import org.apache.log4j.spi.LoggingEvent;

import com.alsara.jchat.ServerBootstrap;

/**
 * 房间HTML日志的格式：每条消息一行，每个字段一个单元格
 */
public final class AlsaraHtmlLayout extends HTMLLayout {

    @Override
    public String format(LoggingEvent event) {
        StringBuffer row = new StringBuffer("<tr>" + LINE_SEP);
        // Pattern.quote makes the separator literal rather than a regex. The limit -1 keeps
        // trailing empty fields, so every field gets its own cell, even an empty one.
        String[] fields = event.getRenderedMessage().split(Pattern.quote(ServerBootstrap.logFieldSeparator), -1);
        for (int i = 0; i < fields.length; i++) {
            // Escaping keeps message text from becoming markup in the log page.
            row.append("<td>").append(Transform.escapeTags(fields[i])).append("</td>").append(LINE_SEP);
        }
        return row.append("</tr>").append(LINE_SEP).toString();
    }
}
