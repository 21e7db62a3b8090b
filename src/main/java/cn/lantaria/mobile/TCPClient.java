package cn.lantaria.mobile;

/**
 * Declares no fields or methods.
 */
public class TCPClient {
}
