/*
 * Stand-in for IBM Bridge2Java's Dispatch, which no registry serves: the Java side of a COM
 * IDispatch object. Creating one by clsid creates the server registered for that clsid; calls
 * reach it by dispatch id. The only registered server is the stand-in for the .NET invoker.
 */
package com.ibm.bridge2java;

import java.util.Map;
import java.util.function.Supplier;

import invoker.InvokerServer;

public class Dispatch
{
	/** The COM class registry: clsid to the server that creating the class starts. */
	private static final Map<String, Supplier<InvokerServer>> REGISTERED_CLASSES =
		Map.of("{0B749B67-4B48-4BF5-8A75-7FB46F66E8F5}", InvokerServer::new);

	/** The server object this dispatch holds; null when released or never bound. */
	private InvokerServer m_server = null;

	public Dispatch(String clsid)
	{
		Supplier<InvokerServer> factory = REGISTERED_CLASSES.get(clsid);
		if (null == factory)
			throw new IllegalStateException("Class not registered: " + clsid);
		m_server = factory.get();
	}

	public Dispatch(String clsid, int lcid)
	{
		this(clsid);
	}

	/** An unbound dispatch: every call on it fails. */
	public Dispatch(int dispatchType)
	{
	}

	/** Wraps a server object, or shares the one another dispatch holds. */
	public Dispatch(Object comObject)
	{
		m_server = (comObject instanceof Dispatch) ? ((Dispatch) comObject).m_server : (InvokerServer) comObject;
	}

	public void invoke_method_void(Jvariant[] args, int dispid, short flags)
	{
		invoke_method(args, dispid, flags);
	}

	/**
	 * Calls the server method with this dispatch id. Arguments passed by reference (a String[]
	 * with type 16392) are handed over as they are, so the server fills them in place.
	 */
	public Jvariant invoke_method(Jvariant[] args, int dispid, short flags)
	{
		if (null == m_server)
			throw new IllegalStateException("The COM object is released");

		Object[] values = new Object[(null == args) ? 0 : args.length];
		for (int i = 0; i < values.length; i++)
			values[i] = args[i].m_value;

		Object result = m_server.invoke(dispid, values);
		return new Jvariant(result, (result instanceof Boolean) ? 11 : 0);
	}

	public void ReleaseObject()
	{
		m_server = null;
	}
}
