package com.valdelix.baselibrary.gl.group;

import com.valdelix.baselibrary.gl.filter.base.FilterChain;

/**
 * The chain FilterFactory.createFilterChain hands out.
 */
public class FilterGroup extends FilterChain {
}
