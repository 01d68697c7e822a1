package com.alsara.core.util;

import org.apache.log4j.PatternLayout;

/**
 * 群组日志和房间文本日志的格式，由ConversionPattern参数设置
 */
public final class AlsaraPatternLayout extends PatternLayout {
}
