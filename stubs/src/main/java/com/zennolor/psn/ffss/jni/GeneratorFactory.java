/*
 * Part of the face engine stand-in (com.zennolor.psn.ffss.jni): what GeneratorPool needs of a factory.
 * T is the generator, P its initial parameter.
 */
package com.zennolor.psn.ffss.jni;

import com.zennolor.psn.common.ffss.util.JNIException;

public interface GeneratorFactory<T, P> {

	/** Creates a generator. */
	T create() throws JNIException;
}
