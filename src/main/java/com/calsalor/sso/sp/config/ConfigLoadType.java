/*
 * Five constants naming configuration load kinds, one of them Unknown.
 */
package com.calsalor.sso.sp.config;

public enum ConfigLoadType {
	Unknown,
	Classpath,
	Filepath,
	ServletContext,
	Classes;
}
