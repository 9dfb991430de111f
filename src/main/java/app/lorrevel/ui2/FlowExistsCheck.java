/*
 * Coroutine body that answers queries about an AccountReplyStore, with the query chosen by state.
 * State 0 returns the pending entries as a list. State 1 tells whether the store's ReplySnapshot
 * has history. Every other state tells whether any entries are pending. create copies owner and
 * state into a new instance, and invoke always runs that fresh copy. Only state 0 lets
 * ParentLoginRequiredException escape; the other states turn it into false.
 */
package app.lorrevel.ui2;

import java.util.Collection;
import java.util.List;

import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;

import kotlinx.coroutines.CoroutineScope;

import support.CoroutineUtils;

import d1.ActionCallable;
import d1.CollectionUtils2;

public final class FlowExistsCheck extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int state;
    public final AccountReplyStore owner;

    public FlowExistsCheck(AccountReplyStore accountReplyStore, Continuation continuation, int n) {
        super(2, continuation);
        this.state = n;
        this.owner = accountReplyStore;
    }

    /**
     * All three branches do the same thing: build a copy through create and run it with Unit.
     */
    @Override
    public final Object invoke(Object object, Object object2) {
        switch (state) {
            default: {
                return ((FlowExistsCheck)this.create((CoroutineScope)object, (Continuation)object2)).invokeSuspend(Unit.INSTANCE);
            }
            case 1: {
                return ((FlowExistsCheck)this.create((CoroutineScope)object, (Continuation)object2)).invokeSuspend(Unit.INSTANCE);
            }
            case 0: 
        }
        return ((FlowExistsCheck)this.create((CoroutineScope)object, (Continuation)object2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object object, Continuation continuation) {
        // State is kept as it is for 0 and 1; any other value is normalised to 2.
        switch (state) {
            default: {
                return new FlowExistsCheck(this.owner, continuation, 2);
            }
            case 1: {
                return new FlowExistsCheck(this.owner, continuation, 1);
            }
            case 0: 
        }
        return new FlowExistsCheck(this.owner, continuation, 0);
    }

    @Override
    public final Object invokeSuspend(Object object) {
        switch (state) {
            default: {
                CoroutineUtils.throwOnFailure(object);
                AccountReplyStore accountReplyStore = this.owner;
                // A null owner counts as nothing pending.
                if (accountReplyStore == null) return false;
                try {
                    AccountStore accountStore;
                    AccountStore accountStore2 = accountStore = accountReplyStore.store;
                    // Locking on the shared AccountStore makes the cachedAccount check and the
                    // read of pending one atomic step. An owner that is no longer the cached
                    // account means the parent login was replaced.
                    synchronized (accountStore2) {
                        if (accountStore.cachedAccount != accountReplyStore) {
                            throw new ParentLoginRequiredException(0);
                        }
                        object = CollectionUtils2.toList(accountReplyStore.pending);
                    }
                }
                catch (ParentLoginRequiredException parentLoginRequiredException) {
                    return false;
                }
                // XOR with true negates, so this returns true when the list is not empty.
                return ((Collection)object).isEmpty() ^ true;
            }
            case 1: {
                CoroutineUtils.throwOnFailure(object);
                AccountReplyStore accountReplyStore = this.owner;
                if (accountReplyStore == null) return false;
                try {
                    ReplySnapshot replySnapshot = (ReplySnapshot)accountReplyStore.runLocked(new ActionCallable(7, accountReplyStore));
                    // The answer is true only when a snapshot exists and its hasHistory flag is
                    // set. A null snapshot gives false.
                    if (replySnapshot != null && replySnapshot.hasHistory) return true;
                }
                catch (ParentLoginRequiredException parentLoginRequiredException) {
                    return false;
                }
                return false;
            }
            case 0: 
        }
        CoroutineUtils.throwOnFailure(object);
        // Unlike the other states, state 0 has no null check on owner and no catch, so
        // ParentLoginRequiredException reaches the caller.
        AccountReplyStore accountReplyStore = this.owner;
        AccountStore accountStore;
        AccountStore accountStore3 = accountStore = accountReplyStore.store;
        List list;
        synchronized (accountStore3) {
            if (accountStore.cachedAccount != accountReplyStore) {
                throw new ParentLoginRequiredException(0);
            }
            list = CollectionUtils2.toList(accountReplyStore.pending);
        }
        return list;
    }
}
