/*
 * Maps SourceType values to filter objects and to filter index categories. createFilter builds a
 * new FilterProgram on each call through a switch, and createFilterChain returns a new FilterGroup
 * as a FilterChain. getFilterIndex reads a lookup table that is filled once in the static
 * initializer: NONE maps to NoneIndex and every other listed type to ColorIndex. The two lookups
 * do not depend on each other, and nothing here ties a built filter to its index.
 */
package com.valdelix.baselibrary.render;

import com.valdelix.baselibrary.gl.filter.base.FilterChain;
import com.valdelix.baselibrary.gl.filter.base.FilterProgram;
import com.valdelix.baselibrary.gl.filter.beauty.BeautyFilter;
import com.valdelix.baselibrary.gl.filter.AntiqueFilter;
import com.valdelix.baselibrary.gl.filter.BlackWhiteFilter;
import com.valdelix.baselibrary.gl.filter.CalmFilter;
import com.valdelix.baselibrary.gl.filter.ContourFilter;
import com.valdelix.baselibrary.gl.filter.CoolFilter;
import com.valdelix.baselibrary.gl.filter.EmeraldFilter;
import com.valdelix.baselibrary.gl.filter.EvergreenFilter;
import com.valdelix.baselibrary.gl.filter.FairytaleFilter;
import com.valdelix.baselibrary.gl.filter.HealthyFilter;
import com.valdelix.baselibrary.gl.filter.LatteFilter;
import com.valdelix.baselibrary.gl.filter.NostalgiaFilter;
import com.valdelix.baselibrary.gl.filter.PassThroughFilter;
import com.valdelix.baselibrary.gl.filter.RomanceFilter;
import com.valdelix.baselibrary.gl.filter.SunsetFilter;
import com.valdelix.baselibrary.gl.filter.ThirdsShiftFilter;
import com.valdelix.baselibrary.gl.filter.effect.EmbossFilter;
import com.valdelix.baselibrary.gl.filter.effect.GlassballFilter;
import com.valdelix.baselibrary.gl.filter.effect.NemusFilter;
import com.valdelix.baselibrary.gl.filter.effect.PixelationFilter;
import com.valdelix.baselibrary.gl.filter.effect.SwirlFilter;
import com.valdelix.baselibrary.gl.filter.effect.ToonFilter;
import com.valdelix.baselibrary.gl.group.FilterGroup;
import com.valdelix.baselibrary.gl.filter.type.FilterIndex;
import com.valdelix.baselibrary.gl.filter.type.SourceType;

import java.util.HashMap;

/**
 * 滤镜工厂类
 */
public final class FilterFactory {
    /**
     * Filled only by the static initializer below and read only by getFilterIndex; no method here
     * changes it afterwards.
     */
    private static HashMap<SourceType, FilterIndex> filterIndexMap = new HashMap<>();

    /**
     * Only static methods are offered, so the constructor is private.
     */
    private FilterFactory() {
    }

    static {
        // NONE is the one listed type that gets NoneIndex; every other entry below gets
        // ColorIndex, including the effect and beauty types.
        filterIndexMap.put(SourceType.NONE, FilterIndex.NoneIndex);
        filterIndexMap.put(SourceType.SOURCE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.ANTIQUE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.BLACKWHITE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.CALM, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.COOL, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.EMERALD, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.EVERGREEN, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.FAIRYTALE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.HEALTHY, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.LATTE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.NOSTALGIA, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.ROMANCE, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.SKETCH, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.SUNSET, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.SPLITSCREEN, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.NEMUS, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.GLASSBALL, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.TOON, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.PIXELATION, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.EMBOSS, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.SWIRL, FilterIndex.ColorIndex);
        filterIndexMap.put(SourceType.BEAUTY, FilterIndex.ColorIndex);
    }

    /**
     * 创建指定的滤镜
     *
     * @param filterType 滤镜类型
     * @return 滤镜的引用对象
     */
    public static FilterProgram createFilter(final SourceType filterType) {
        switch (filterType) {
            // NONE and SOURCE fall through to the same case, so both give an unfiltered
            // PassThroughFilter.
            case NONE:
            case SOURCE:
                return new PassThroughFilter();
            case BLACKWHITE:
                return new BlackWhiteFilter();
            case ANTIQUE:
                return new AntiqueFilter();
            case CALM:
                return new CalmFilter();
            case COOL:
                return new CoolFilter();
            case EMERALD:
                return new EmeraldFilter();
            case EVERGREEN:
                return new EvergreenFilter();
            case FAIRYTALE:
                return new FairytaleFilter();
            case HEALTHY:
                return new HealthyFilter();
            case LATTE:
                return new LatteFilter();
            case NOSTALGIA:
                return new NostalgiaFilter();
            case ROMANCE:
                return new RomanceFilter();
            // Two case labels map to classes with different names: SKETCH builds a ContourFilter
            // and SPLITSCREEN builds a ThirdsShiftFilter.
            case SKETCH:
                return new ContourFilter();
            case SUNSET:
                return new SunsetFilter();
            case SPLITSCREEN:
                return new ThirdsShiftFilter();
            case NEMUS:
                return new NemusFilter();
            case GLASSBALL:
                return new GlassballFilter();
            case TOON:
                return new ToonFilter();
            case PIXELATION:
                return new PixelationFilter();
            case EMBOSS:
                return new EmbossFilter();
            case SWIRL:
                return new SwirlFilter();
            case BEAUTY:
                return new BeautyFilter();
            // Any enum value without its own case also gets a PassThroughFilter, so this method
            // never returns null.
            default:
                return new PassThroughFilter();
        }
    }

    /**
     * Returns a new FilterGroup each time, typed only as a FilterChain.
     */
    public static FilterChain createFilterChain() {
        return new FilterGroup();
    }

    /**
     * A type missing from the table, or a null type (HashMap.get returns null for it), falls back
     * to NoneIndex. For example, SWIRL gives ColorIndex, and an unlisted value gives NoneIndex.
     */
    public static FilterIndex getFilterIndex(SourceType type) {
        FilterIndex index = filterIndexMap.get(type);
        if (index != null) {
            return index;
        }
        return FilterIndex.NoneIndex;
    }
}
