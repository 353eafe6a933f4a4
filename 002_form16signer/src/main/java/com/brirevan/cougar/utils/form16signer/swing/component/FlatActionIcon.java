/*
 * Action label showing an icon loaded through Utils.getImage from a resource path. The same path
 * string is returned as its command, so listeners can tell icons apart by path.
 */
package com.brirevan.cougar.utils.form16signer.swing.component;

import com.brirevan.cougar.utils.form16signer.misc.Utils;

import java.io.IOException;

import javax.swing.ImageIcon;

public class FlatActionIcon extends FlatActionLabel {

	private static final long serialVersionUID = 2036971038526725941L;

	private String icon;
	
	public FlatActionIcon(String icon) throws IOException {
		super(new ImageIcon(Utils.getImage(icon)));
		this.icon = icon;
	}
	
	@Override
	protected String getCommand() {
		return icon;
	}

}
