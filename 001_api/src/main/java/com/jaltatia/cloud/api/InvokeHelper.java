/*
 * Dispatches a Request to a public method of a given object, chosen by name, and turns the outcome
 * into a Response. invoke checks the id and method name, then takes the named-parameter path when
 * params is present or the zero-argument path when it is null. The named-parameter path reads the
 * target method's parameter names from its bytecode local variable table through Javassist's
 * shared default ClassPool, and fills each argument from the JSON key of that name. Each failure
 * becomes an ErrorCode on the response, and a result is copied over only on success.
 */
package com.jaltatia.cloud.api;

import com.jaltatia.cloud.common.error.ErrorCode;
import com.jaltatia.cloud.common.error.JSONReturnWithErrorCode;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javassist.ClassClassPath;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.bytecode.CodeAttribute;
import javassist.bytecode.LocalVariableAttribute;
import javassist.bytecode.MethodInfo;
import javassist.util.proxy.RuntimeSupport;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class InvokeHelper {
	private final static Log logger = LogFactory.getLog(InvokeHelper.class);
	
	/**
	 * Returns null rather than a Response when the id is 0, so callers must handle null; any other
	 * response carries the request id.
	 */
	public Response invoke(Object object, Request request) {
		long id = request.getId();
		if (id==0) {
			logger.error("Invoke request with invalid id = 0");
			return null;
		}
		
		Response response = new Response();
		response.setId(id);
		
		String method = request.getMethod();
		// An empty method name is answered with ERROR_METHOD_NOT_FOUND before any reflection is
		// done.
		if (method.length()==0) {
			response.setErrorCode(ErrorCode.ERROR_METHOD_NOT_FOUND);
			return response;
		}
		
		try {
			JSONObject params = request.getParams();
			// An empty but non-null params object still takes the named-parameter path, which then
			// matches only methods whose parameters all have keys.
			if (params!=null) {
				JSONReturnWithErrorCode ret = doMethod(object, method, params);
				response.setErrorCode(ret.getErrorCode());
				// Error responses carry only the code, never a partial result.
				if (response.getErrorCode()==ErrorCode.ERROR_SUCCESS) {
					response.setResult(ret.getResult());
				}
			} else {
				JSONReturnWithErrorCode ret = doMethod(object, method);
				response.setErrorCode(ret.getErrorCode());
				if (response.getErrorCode()==ErrorCode.ERROR_SUCCESS) {
					response.setResult(ret.getResult());
				}
			}
		} catch (Exception ex) {
			logger.error("Invoke exception: " + ex.toString());
			response.setErrorCode(ErrorCode.ERROR_GENERIC);
		}
		
		return response;
	}
	
	private JSONReturnWithErrorCode doMethod(Object object, String methodName, JSONObject params) {
		if (logger.isDebugEnabled()) {
			logger.debug("Invoke method, Name = " + methodName);
		}
		
		JSONReturnWithErrorCode ret = null;
		try {
			// getDeclaredMethods covers only the object's own class, not inherited methods, and
			// among same-named overloads the first public match in the returned array is used.
			Method methods[] = object.getClass().getDeclaredMethods();
			Method targetMethod = null;
			for (Method method : methods) {
				if (method.getName().equals(methodName) && isInvokable(method)) {
					targetMethod = method;
					break;
				}
			}
			if (targetMethod == null) {
				logger.error("Failed to find method: " + methodName);
				return new JSONReturnWithErrorCode(
						ErrorCode.ERROR_METHOD_NOT_FOUND);
			}
			
			ClassPool pool = ClassPool.getDefault();
			// Lets Javassist locate the target class through that class's own loader; the shared
			// pool gets that path once, when it can't find the class yet.
			if (pool.getOrNull(object.getClass().getName()) == null) {
				pool.insertClassPath(new ClassClassPath(object.getClass()));
			}
			CtClass cc = pool.get(object.getClass().getName());
			// The same method as targetMethod, so names are read from the method invoked.
			CtMethod cm = cc.getMethod(methodName, RuntimeSupport.makeDescriptor(targetMethod));
			MethodInfo methodInfo = cm.getMethodInfo();
			CodeAttribute codeAttribute = methodInfo.getCodeAttribute();
			// This attribute is present only when the class was compiled with local-variable debug
			// info; without it no names can be read and ERROR_PARAMS_NOT_FOUND is returned.
			LocalVariableAttribute attr = (LocalVariableAttribute) 
				codeAttribute.getAttribute(LocalVariableAttribute.tag);
			if (attr == null) {
				logger.error("Failed to get attribute for method: " + methodName);
				return new JSONReturnWithErrorCode(
						ErrorCode.ERROR_PARAMS_NOT_FOUND);
			}
			String[] paramNames = new String[cm.getParameterTypes().length];
			Object[] paramsValue= new Object[paramNames.length];
			if (logger.isDebugEnabled()) {
				logger.debug("ParamLength = " + paramNames.length);
			}
			
			int pos;
			boolean isStatic = Modifier.isStatic(cm.getModifiers());
			if (!isStatic) {
				// 字节码文件中保存，如果是非静态 从1开始,如果是静态 从0开始
				pos = -1;
				for (int i=0;i<attr.tableLength();++i) {
					if (attr.variableName(i).equals("this")) {
						// Parameter names are read from the entries right after "this"; for
						// example, with "this" at entry 0 and a method foo(a, b), names come from
						// entries 1 and 2.
						pos = i + 1;
						break;
					}
				}
				if (pos<0) {
					logger.error("Can't find 'this' in name table.");
					return new JSONReturnWithErrorCode(
							ErrorCode.ERROR_PARAMS_NOT_FOUND);
				}
				for (int i=0;i<paramNames.length;++i) {
					paramNames[i] = attr.variableName(pos+i);
					if (logger.isDebugEnabled()) {
						logger.debug("Params[" + i + "] = " + paramNames[i]);
						logger.debug("Type["+i+"] = "+
								cm.getParameterTypes()[i].getSimpleName());
					}
					
					// Every parameter name must be a key in params, while extra keys are ignored;
					// values are passed exactly as the JSONObject holds them, so a type mismatch
					// makes Method.invoke throw, which is reported as ERROR_GENERIC below.
					if (params.has(paramNames[i])==false) {
						logger.error("No param named: " + paramNames[i]);
						return new JSONReturnWithErrorCode(
								ErrorCode.ERROR_PARAMS_NOT_FOUND);
					}
					paramsValue[i] = params.get(paramNames[i]);
				}
				// isInvokable already required a return type assignable to
				// JSONReturnWithErrorCode, so this cast matches what the method declares.
				ret = (JSONReturnWithErrorCode) targetMethod.invoke(object, 
						paramsValue);
			} else {
				logger.error("Static method unsupported: " + methodName);
				return new JSONReturnWithErrorCode(ErrorCode.ERROR_GENERIC);
			}
			
			// A null return becomes ERROR_GENERIC, since invoke reads the error code from whatever
			// comes back.
			if (ret == null) {
				logger.error("Invoke returned null: " + methodName);
				ret = new JSONReturnWithErrorCode(ErrorCode.ERROR_GENERIC);
			}
		} catch (Exception e) {
			logger.error("Invoke threw exception [" + methodName + "]: " + 
				e.toString());
			ret = new JSONReturnWithErrorCode(ErrorCode.ERROR_GENERIC);
		}
		return ret;
	}
	
	private JSONReturnWithErrorCode doMethod(Object object, String methodName) {
		JSONReturnWithErrorCode ret = null;
		try {
			// Looks only for a zero-argument method declared on the object's own class; if none
			// exists, NoSuchMethodException leads to ERROR_METHOD_NOT_FOUND.
			Method m = object.getClass().getDeclaredMethod(methodName);
			if (!isInvokable(m)) {
				logger.error("Failed to find method: " + methodName);
				return new JSONReturnWithErrorCode(
						ErrorCode.ERROR_METHOD_NOT_FOUND);
			}
			ret = (JSONReturnWithErrorCode) m.invoke(object);
			if (ret == null) {
				logger.error("Invoke returned null: " + methodName);
				ret = new JSONReturnWithErrorCode(ErrorCode.ERROR_GENERIC);
			}
		} catch (NoSuchMethodException e) {
			logger.error("Failed to find method: " + methodName);
			ret = new JSONReturnWithErrorCode(ErrorCode.ERROR_METHOD_NOT_FOUND);
		} catch (Exception e) {
			logger.error("Invoke threw exception: " + methodName);
			ret = new JSONReturnWithErrorCode(ErrorCode.ERROR_GENERIC);
		}
		return ret;
	}
	
	/**
	 * A method qualifies when it is public and returns JSONReturnWithErrorCode or a subtype; other
	 * modifiers such as static are not checked here.
	 */
	private static boolean isInvokable(Method method) {
		return Modifier.isPublic(method.getModifiers())
				&& JSONReturnWithErrorCode.class.isAssignableFrom(
						method.getReturnType());
	}
}
