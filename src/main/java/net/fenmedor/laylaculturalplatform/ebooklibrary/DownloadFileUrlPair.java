/*
 * Pairs one file's server URL with the local path it is downloaded to.
 */
package net.fenmedor.laylaculturalplatform.ebooklibrary;

class DownloadFileUrlPair {
    public String remoteUrl;
    public String localUrl;
    
    public DownloadFileUrlPair(String remoteUrl, String localUrl) {
		this.remoteUrl = remoteUrl;
		this.localUrl = localUrl;
	}
}
