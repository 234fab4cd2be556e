/*
 * Wires PS_LinkAction into the PDF view's tools by returning it from getLinkAction, with a new
 * instance on every call bound to the manager's own view.
 */
package com.sollario.readersdkv3.activities.sections.reader.tools;

import pdftron.PDF.PDFViewCtrl;
import pdftron.PDF.Tools.LinkAction;
import pdftron.PDF.Tools.ToolManager;

/**
 * Tool manager of the reader's PDF view: taps on page links go through {@link PS_LinkAction}.
 */
public class PS_ToolsManager extends ToolManager
{
	public PS_ToolsManager(PDFViewCtrl pdfViewCtrl)
	{
		super(pdfViewCtrl);
	}

	@Override
	protected LinkAction getLinkAction()
	{
		return new PS_LinkAction(getPDFViewCtrl());
	}
}
