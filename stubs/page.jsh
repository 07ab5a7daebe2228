// Stand-in for the web page and the browser's Java plug-in: does what the applet launcher does
// before the applet loads, then creates the applet. Type the page's calls at the prompt, e.g.
// applet.issacweb_get_version()
System.setProperty("sun.jnlp.applet.launcher", "true");
var applet = new elbevo.issacweb.pro.client.IssacWebSE();
