package kotlin.reflect;

/**
 * 属性
 */
public interface e extends a {
}
