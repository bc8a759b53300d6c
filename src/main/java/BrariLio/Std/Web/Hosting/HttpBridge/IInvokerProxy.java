package BrariLio.Std.Web.Hosting.HttpBridge;

import com.ibm.bridge2java.COMconstants;
import com.ibm.bridge2java.Dispatch;
import com.ibm.bridge2java.Jvariant;

/**
*	Java class for IInvokerProxy interface.
*  <p>
*  <I>  clsid {12DF94AE-C249-4FFE-B783-90DAA1A731AF} </I>
* 
* 
*/


public  class IInvokerProxy extends Dispatch implements COMconstants {

/**
 * Constructors without a clsid argument bind to this clsid.
 */
public static final String clsid = "{12DF94AE-C249-4FFE-B783-90DAA1A731AF}";





   public IInvokerProxy() {
		super( clsid);
	}

   /**
    * Binds to another clsid while keeping this dispatch layout. CInvokerProxy uses it for its own
    * clsid.
    */
   public IInvokerProxy(String _clsid) {
      super(_clsid);
   }
   public IInvokerProxy(int dispatchType) { 
		super( dispatchType);
	}
   public IInvokerProxy(Object comObject) {
     super(comObject);
   }

   /**
    * codePage is not passed on; only the clsid and lcid reach Dispatch.
    */
   public IInvokerProxy(int lcid, int codePage) { 
		super( clsid, lcid );
	}
public IInvokerProxy( String clsid, int lcid, int codePage )  {
		super( clsid, lcid );
}




/**
*  IInvokerProxy.doGet method comment
*  <p>
*  <p>Signature:	 doGet( String bstrVirtualDir, String bstrPhysicalDir, String bstrAppName, String bstrHttpContext, BSTR* result ) ;
*  <p>@param bstrVirtualDir is of type  bstr
*  <p>@param bstrPhysicalDir is of type  bstr
*  <p>@param bstrAppName is of type  bstr
*  <p>@param bstrHttpContext is of type  bstr
*  <p>@param result is of type  bstr, by reference: the invoker fills result[0] with the response context
*/

public void doGet( String bstrVirtualDir,String  bstrPhysicalDir,String  bstrAppName,String  bstrHttpContext,String []  result) {
invoke_method_void(new Jvariant[] {new Jvariant( bstrVirtualDir, 8), new Jvariant( bstrPhysicalDir, 8), new Jvariant( bstrAppName, 8), new Jvariant( bstrHttpContext, 8), new Jvariant( result, 16392)},  1,(short) 1 ) ;
}


/**
*  IInvokerProxy.doPost method comment
*  <p>
*  <p>Signature:	 doPost( String bstrVirtualDir, String bstrPhysicalDir, String bstrAppName, String bstrHttpContext, BSTR* result ) ;
*  <p>@param bstrVirtualDir is of type  bstr
*  <p>@param bstrPhysicalDir is of type  bstr
*  <p>@param bstrAppName is of type  bstr
*  <p>@param bstrHttpContext is of type  bstr
*  <p>@param result is of type  bstr, by reference: the invoker fills result[0] with the response context
*/

public void doPost( String bstrVirtualDir,String  bstrPhysicalDir,String  bstrAppName,String  bstrHttpContext,String []  result) {
invoke_method_void(new Jvariant[] {new Jvariant( bstrVirtualDir, 8), new Jvariant( bstrPhysicalDir, 8), new Jvariant( bstrAppName, 8), new Jvariant( bstrHttpContext, 8), new Jvariant( result, 16392)},  2,(short) 1 ) ;
}


/**
*  IInvokerProxy.Alive method comment
*  <p>
*  <p>Signature:	Alive () must use varibale return type.
*<p>  <I>Must use Jvariant argument: retval VT_BOOL</i>
*/
public boolean Alive() {
// Dispatch ids follow the method order: doGet 1, doPost 2, Alive 3. The variant types 8 and 16392
// used in doGet and doPost are the COM codes for a BSTR and for a BSTR by reference (0x4000 | 8).
// Here the returned variant is read as the VT_BOOL result.
return invoke_method(null,  3,(short) 1 ).booleanVal();
}

}
