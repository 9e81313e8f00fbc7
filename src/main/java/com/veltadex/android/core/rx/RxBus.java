/*
 * Event bus over an RxJava Subject: post pushes an object to every current subscriber, and
 * observe(Class) narrows the stream to one type. DEFAULT uses a PublishSubject, so events posted
 * with no subscriber are lost. SERIALIZED uses a BehaviorSubject, which also hands its latest
 * event to each new subscriber.
 */
package com.veltadex.android.core.rx;

import rx.Observable;
import rx.subjects.Subject;
import rx.subjects.BehaviorSubject;
import rx.subjects.PublishSubject;
import rx.subjects.ReplaySubject;

public class RxBus {
	
	
	public static final RxBus DEFAULT = createDefaultBus();;
	
	public static final RxBus SERIALIZED = createSerializedBus();;
	
	
    private final Subject<Object, Object> subject;
	
	
    private RxBus() {
        this(PublishSubject.create());
    }
	
    private RxBus(Subject<Object, Object> subject) {
        this.subject = subject;
    }
    
    @SuppressWarnings("unused")
	private static RxBus createBufferedBus(int size) {
        return new RxBus(ReplaySubject.createWithSize(size));
    }
    
    private static RxBus createSerializedBus() {
        return new RxBus(BehaviorSubject.create());
    }
    
    private static RxBus createDefaultBus() {
    	return new RxBus();
    }

    public <E> void post(E event) {
        subject.onNext(event);
    }

    public Observable<Object> getObservable() {
        return subject;
    }

    /**
     * ofType also passes instances of subclasses, so observing BaseMessage yields its subclasses
     * too.
     */
    public <E> Observable<E> observe(Class<E> eventClass) {
        return subject.ofType(eventClass);
    }
    
    
}
