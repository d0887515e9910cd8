package org.cocos2dx.cpp;

/**
 * 原生广告的视图（未使用）
 */
public class zdView {
}
