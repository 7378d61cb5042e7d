/*
 * Loads an image from a .rsp resource. The first header word is checked, and the second gives the
 * payload length. The payload is read in after a 16-byte gap, and every eighth byte from offset 16
 * is unscrambled. The gap is then filled with the pngSignature bytes, and the whole buffer goes to
 * Image.createImage. The stream, buffer and position fields only carry state between loadImage and
 * readLittleEndianInt during one call.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loader for .rsp encoded image assets.
 */
public final class ImageLoader {
	private InputStream stream;
	private int dataLength;
	private byte[] buffer;
	private int position; 
	
	private byte[] pngSignature = new byte[] {
		(byte)0x89, (byte)0x50, (byte)0x4e, 0x47,
				0x0d, 0x0a, 0x1a, 0x0a, 
				0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52 };

	public ImageLoader() {
		position = 0;
	}

	/**
	 * Reads four bytes at position as an unsigned little-endian int and moves position past them;
	 * bytes 01 02 00 00 give 513.
	 */
	private int readLittleEndianInt() {
		int i = (buffer[position++]+256) &0xff;
		int i1 = (buffer[position++]+256) &0xff;
		int i2 = (buffer[position++]+256) &0xff;
		int i3 = (buffer[position++]+256) &0xff;
		return i+(i1<<8)+(i2<<16)+(i3<<24);
	}	

	public Image loadImage(String resourcePath) {
		// Strip extension if present
		int dotIndex = resourcePath.indexOf(".");
		if (dotIndex > -1) {
			resourcePath = resourcePath.substring(0, dotIndex);
		}

		try {
			// 打开 .rsp 资源
			stream = getClass().getResourceAsStream(resourcePath + ".rsp");
			
			if (stream == null) {
				System.out.println(resourcePath+".rsp not exist!");
			    return null;
			}

			//读 RspHeader，判断是否是合法的 rsp 图片
			buffer = new byte[8];
			stream.read(buffer, 0, 8);
			position = 0;
			if (0x30322E31 != readLittleEndianInt()) {
				buffer = null;
				return null;
			}

			//读 RspHeaderEx，获取加密数据段长度
			dataLength = readLittleEndianInt() + 16;
			buffer = null;
			buffer = new byte[dataLength];
			int offset = 16;
			int count;
			while (offset < dataLength && (count = stream.read(buffer, offset, dataLength-offset)) > 0) {
				offset += count;
			}
			position = 0;
			stream.close();
		} catch (IOException e) {
			System.out.println("Resource() error:"+e);
		}	
		
		// 每 8 个字节解密一个字节
		for (int i = 16; i < dataLength; i+=8) {
			// Example: a stored 0x10 becomes ~(0x10 - 0xaa) = ~(-154) = 153, kept as the byte
			// 0x99.
			buffer[i] =(byte)~(buffer[i] -0xaa);
		}

		// 恢复 PNG 文件头
		for(int i=0; i<16; i++){
			buffer[i] = pngSignature[i];
		}

		Image img = null;
		img = Image.createImage(buffer, 0, dataLength);
		buffer = null;
		return img;
	}

}
