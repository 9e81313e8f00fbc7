package com.veltadex.android.core.rx;

import rx.Observable;
import rx.subjects.Subject;
import e.k.b_2;
import e.k.c_2;
import e.k.d_2;

public class RxBus {
	
	
	public static final RxBus DEFAULT = createDefaultBus();;
	
	public static final RxBus SERIALIZED = createSerializedBus();;
	
	
    private final Subject<Object, Object> subject;
	
	
    private RxBus() {
        this(c_2.b());
    }
	
    private RxBus(Subject<Object, Object> subject) {
        this.subject = subject;
    }
    
    @SuppressWarnings("unused")
	private static RxBus createBufferedBus(int size) {
        return new RxBus(d_2.p(size));
    }
    
    private static RxBus createSerializedBus() {
        return new RxBus(b_2.b());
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

    public <E> Observable<E> observe(Class<E> eventClass) {
        return subject.b(eventClass);
    }
    
    
}
