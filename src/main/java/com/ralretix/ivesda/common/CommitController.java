package com.ralretix.ivesda.common;

/**
 * Indicates an object which has control of commits
 */
public interface CommitController
{
    /**
     * Implementers own the commit; callers only ask it to begin.
     */
    public void beginCommit();

    public void cancelTransaction();

    public void retryTransaction();
}
