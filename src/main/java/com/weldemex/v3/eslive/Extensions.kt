package com.weldemex.v3.eslive

import com.trello.rxlifecycle.LifecycleProvider
import com.trello.rxlifecycle.android.ActivityEvent
import rx.Observable
import rx.Scheduler
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

fun <T> applySchedulerAndLifecycle(
    lifecycleProvider: LifecycleProvider<ActivityEvent>,
    subscribeOn: Scheduler = Schedulers.io(),
    observeOn: Scheduler = AndroidSchedulers.mainThread()
): Observable.Transformer<T, T> {
    return Observable.Transformer {
        it.subscribeOn(subscribeOn)
            .observeOn(observeOn)
            .compose(lifecycleProvider.bindToLifecycle<T>())
    }
}

inline fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? {
    return if (a != null && b != null) block(a, b) else null
}

inline fun <A : Any, B : Any, C : Any, R> safeLet(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? {
    return if (a != null && b != null && c != null) block(a, b, c) else null
}
