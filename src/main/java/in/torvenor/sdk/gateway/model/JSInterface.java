package in.torvenor.sdk.gateway.model;

import androidx.annotation.Keep;

import pj.s_2;

/**
 * Holds an object and the JavaScript global name that loadUrl registers it under. Both are fixed
 * after construction.
 */
@Keep
public final class JSInterface {
    private final Object interfaceObject;
    private final String name;

    public JSInterface(String name, Object interfaceObject) {
        s_2.f(name, "name");
        s_2.f(interfaceObject, "interfaceObject");
        this.name = name;
        this.interfaceObject = interfaceObject;
    }

    public final Object getInterfaceObject() {
        return this.interfaceObject;
    }

    public final String getName() {
        return this.name;
    }
}
