/*
 * Constructs invoker proxies, passing this class's own clsid where a constructor needs one and
 * otherwise handing arguments straight to IInvokerProxy.
 */
package BrariLio.Std.Web.Hosting.HttpBridge;

public  class CInvokerProxy extends IInvokerProxy {
public static final String clsid = "{0B749B67-4B48-4BF5-8A75-7FB46F66E8F5}";
public CInvokerProxy() {
super(clsid); 
} 
public CInvokerProxy(int dispatchType) {
super(dispatchType); 
}
public CInvokerProxy(Object comObject) {
super(comObject); 
}
public CInvokerProxy(int lcid , int codePage ) {
super(clsid, lcid, codePage); 
}
}
