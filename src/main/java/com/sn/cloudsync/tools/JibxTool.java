/*
 * Converts SyncML objects to and from XML through the JiBX binding named "binding". One method
 * parses an XML string into a SyncML object. The other marshals a SyncML object into bytes in a
 * chosen character encoding.
 */
package com.sn.cloudsync.tools;

import com.mivaro.thirdClass.core.SyncML;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;

import lombok.SneakyThrows;

import org.jibx.runtime.BindingDirectory;
import org.jibx.runtime.IBindingFactory;
import org.jibx.runtime.IMarshallingContext;
import org.jibx.runtime.IUnmarshallingContext;
import org.jibx.runtime.JiBXException;

/**
 * The Java bean xml tool.<br>
 * 
 * 
 */
public class JibxTool {
    /**
     * Lets convert throw a checked Exception that wraps JiBXException without declaring it.
     */
    @SneakyThrows
    public static SyncML convert(final String content) {
        try {
            final IBindingFactory factory = BindingDirectory.getFactory(
                    "binding", SyncML.class);
            final IUnmarshallingContext uctx = factory
                    .createUnmarshallingContext();
            return (SyncML) uctx.unmarshalDocument(new StringReader(
                    content));
        } catch (JiBXException e) {
            throw new Exception(e);
        }
    }

    public static byte[] convert(final SyncML obj, final String encoding)
            throws IOException, JiBXException {
        final ByteArrayOutputStream bo = new ByteArrayOutputStream();
        final IBindingFactory factory = BindingDirectory.getFactory("binding",
                SyncML.class);
        final IMarshallingContext mctx = factory.createMarshallingContext();
        // Indentation is set to zero before the document is written.
        mctx.setIndent(0);
        mctx.marshalDocument(obj, encoding, null, bo);
        // The buffer is decoded and then re-encoded with the same encoding. An unknown encoding
        // name raises UnsupportedEncodingException, an IOException.
        final String document = bo.toString(encoding);
        return document.getBytes(encoding);
    }
}
