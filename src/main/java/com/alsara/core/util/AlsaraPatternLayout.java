package com.alsara.core.util;

import org.apache.log4j.PatternLayout;
import org.apache.log4j.spi.LoggingEvent;

import com.alsara.jchat.ServerBootstrap;

/**
 * 群组日志和房间文本日志的格式，由ConversionPattern参数设置；消息的各字段以空格分隔
 */
public final class AlsaraPatternLayout extends PatternLayout {

    @Override
    public String format(LoggingEvent event) {
        // This is a literal replace over the whole formatted line, so a separator coming from the
        // pattern is turned into a space too.
        return super.format(event).replace(ServerBootstrap.logFieldSeparator, " ");
    }
}
