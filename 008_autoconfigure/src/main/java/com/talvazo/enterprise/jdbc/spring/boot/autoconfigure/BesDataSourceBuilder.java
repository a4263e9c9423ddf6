/*
 * Each create call returns a fresh builder, and each build call returns a new
 * BesDataSourceWrapper.
 */
package com.talvazo.enterprise.jdbc.spring.boot.autoconfigure;

public class BesDataSourceBuilder {
	
	public static BesDataSourceBuilder create() {
		return new BesDataSourceBuilder();
	}

	/**
	 * The builder holds no fields, so nothing here configures the wrapper.
	 */
	public BesDataSourceWrapper build() {
		return new BesDataSourceWrapper();
	}

}
