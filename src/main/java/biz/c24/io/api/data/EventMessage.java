/*
 * Collects message parts in call order, boxing primitives, and joins them only when `toString` or
 * `getMessage` is called. Every `with` overload returns the same instance so calls can be chained.
 */
package biz.c24.io.api.data;

import java.util.ArrayList;
import java.util.List;

public class EventMessage {
    private List message = new ArrayList(20);
    
    public EventMessage() {}
    
    public EventMessage(String s) {
        with(s);
    }

    public EventMessage with(String s) {
        message.add(s);
        return this;
    }

    public EventMessage with(int i) {
        message.add(Integer.valueOf(i));
        return this;
    }

    public EventMessage with(long l) {
        message.add(Long.valueOf(l));
        return this;
    }

    public EventMessage with(char c) {
        message.add(Character.valueOf(c));
        return this;
    }

    public EventMessage with(float f) {
        message.add(Float.valueOf(f));
        return this;
    }

    public EventMessage with(double d) {
        message.add(Double.valueOf(d));
        return this;
    }

    public EventMessage with(boolean b) {
        message.add(Boolean.valueOf(b));
        return this;
    }

    public EventMessage with(Object obj) {
        message.add(obj);
        return this;
    }

    public String toString(){
        StringBuilder builder = new StringBuilder();
        for ( int i=0; i< message.size(); i++ ){
            // Null parts are skipped, so `with((String) null)` adds nothing to the text.
            if ( message.get(i) != null ){
                builder.append(message.get(i));
            }
        }
        return builder.toString();
    }

    public String getMessage() {
        return toString();
    }
}
