package com.eltario.android.utils;

public class ThreadPoolUtils {
    /**
     * Pool kinds: a fixed thread count, a varying thread count, or one thread.
     */
    public enum Type{
        /**
         * FixedThread 为固定数量的线程
         */
        FixedThread,
        /**
         * CachedThread 为不定数量的线程
         */
        CachedThread,
        /**
         * SingleThread 为唯一线程池
         */
        SingleThread
}
}
