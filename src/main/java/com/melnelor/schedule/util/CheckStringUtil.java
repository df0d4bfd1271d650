/*
 * Offers a static URL check that only rejects null, empty or whitespace-only strings; any other
 * text passes.
 */
package com.melnelor.schedule.util;

import org.apache.commons.lang3.StringUtils;

/*
  字符串检查工具类
 */
public class CheckStringUtil {

    // 仅检查是否为空白
    public static boolean isUrl(String url) {
        if (StringUtils.isBlank(url)) {
            return false;
        }
        return true;
    }

}
