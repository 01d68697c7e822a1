package com.alsara.core.util;

import org.apache.log4j.HTMLLayout;

/**
 * 房间HTML日志的格式
 */
public final class AlsaraHtmlLayout extends HTMLLayout {
}
