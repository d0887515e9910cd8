package kotlin.reflect;

/**
 * 可调用对象
 */
public interface a {
}
