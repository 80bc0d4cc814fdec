package com.zaltenex.java;

import com.galvedor.ILog;

import java.io.IOException;
import java.io.Reader;

import org.eclipse.jdt.core.IMember;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.ui.JavadocContentAccess;

/**
 * The Javadoc of a Java member as an HTML page.
 */
public class GetJavaDoc {
	private GetJavaDoc() {
	}

	/**
	 * @param width          the largest width of the text in pixels
	 * @param allowInherited whether the Javadoc of an overridden member is taken when the member has none
	 * @return the HTML page of the Javadoc, null when the member has none
	 */
	public static String getJavaDoc(IMember member,int width,boolean allowInherited) {
		String text;
		try (Reader r=JavadocContentAccess.getHTMLContentReader(member,allowInherited,true)) {
			if (r==null) return null;
			StringBuilder b=new StringBuilder();
			char[] buf=new char[4096];
			for (int n;(n=r.read(buf))>0;) b.append(buf,0,n);
			text=b.toString().trim();
		}
		catch (JavaModelException | IOException e) {
			ILog.FINEST(GetJavaDoc.class,"No Javadoc of "+member.getElementName(),e);
			return null;
		}
		if (text.isEmpty()) return null;
		return "<html><head><style>body{font-family:sans-serif;font-size:small;max-width:"+width+"px;margin:4px}</style></head><body>"
				+text+"</body></html>";
	}
}
