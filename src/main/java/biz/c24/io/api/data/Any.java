package biz.c24.io.api.data;

/**
 * Marks a wildcard component, which may have no type and matches content its type does not declare.
 */
public interface Any
{
}
