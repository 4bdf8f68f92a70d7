package com.calsalor.sso.util;

/**
 * The agent's string helpers: commons-lang3's {@link org.apache.commons.lang3.StringUtils} under the agent's package.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
