/*
 * Rx helpers. The transformer runs work on one background thread, delivers on the main thread and
 * stops with the activity's lifecycle; safeLet runs a block only when all its arguments are
 * non-null.
 */
package com.weldemex.v3.eslive

import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers
import java.util.concurrent.Executors

// one thread: what is subscribed in turn (the room's events) reaches the main thread in that order
private val inTurn: Scheduler = Schedulers.from(Executors.newSingleThreadExecutor())

fun <T> applySchedulerAndLifecycle(
    lifecycleProvider: LifecycleProvider<ActivityEvent>,
    subscribeOn: Scheduler = inTurn,
    observeOn: Scheduler = AndroidSchedulers.mainThread()
): Observable.Transformer<T, T> {
    return Observable.Transformer {
        // bindToLifecycle is applied last, so the subscription ends at the activity's matching end
        // event.
        it.subscribeOn(subscribeOn)
            .observeOn(observeOn)
            .compose(lifecycleProvider.bindToLifecycle<T>())
    }
}

inline fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? {
    // A null result may also mean the block itself returned null.
    return if (a != null && b != null) block(a, b) else null
}

inline fun <A : Any, B : Any, C : Any, R> safeLet(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? {
    return if (a != null && b != null && c != null) block(a, b, c) else null
}
