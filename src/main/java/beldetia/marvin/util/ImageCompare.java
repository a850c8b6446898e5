package beldetia.marvin.util;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The ImageCompare class compares two image files (png and jpg) and shows the differences
 * in an image file.
 */
public class ImageCompare {

    /**
     * <pre>
     * Usage: java beldetia.marvin.util.ImageCompare file1 file2
     * Where file1 and file2 are the filenames of the image files you want to compare.
     * A mask file is generated and saved to the directory of file1.
     * </pre>
     */
    public static void main(String[] args) {

        // Fewer than two arguments, or "--help" as the first one, prints the notice and exits
        // without comparing anything.
        if (args.length < 2 || args[0].equals("--help")) {
            System.out.println("Bad arguments, 2 image file name is required with full path.");
            return;
        }

        File file1 = new File(args[0]);
        File file2 = new File(args[1]);

        // A missing file is only reported and execution goes on, so the read that follows fails
        // with an exception, which is printed below.
        if (!file1.exists()) {
            System.out.println("First image file does not exist: "
                    + file1.getPath());
        }
        if (!file2.exists()) {
            System.out.println("Second image file does not exist: "
                    + file2.getPath());
        }

        try {
            // The return value is dropped, so the result is visible only in the console output and
            // in the mask file.
            compareAndMaskWithDifference(file1, file2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the two image files. Any difference is displayed on a third image file
     * with the size of the original first image.
     * @param  file1 - first image file
     * @param  file2 - second image file
     * @param  diffFileName - difference file name without extension that is generated from difference. (ex: "whats_diff")
     * @param  ext - common extension of file1, and file2. This is used as extension for diffFileName. (ex: ".png")
     * @return the comparison result
     * @throws Exception
     */
    public static boolean compareAndSaveDifference(File file1, File file2, String diffFileName, String ext) throws Exception {

        // A null result means the pixels are identical, so no file is written and true is
        // returned.
        BufferedImage diffImage = compare(file1, file2);
        if (diffImage != null) {
            boolean nameFound = false;
            int i = 1;
            // Tries diff1, diff2 and so on until a free name turns up, so earlier results are
            // never overwritten. The check and the write are separate steps, so two concurrent
            // runs can pick the same name.
            while (!nameFound) {
                File df = new File(diffFileName + i + ext);
                if (!df.exists()) {
                    nameFound = true;
                    // The data is always written as PNG, whatever extension is used in the file
                    // name.
                    ImageIO.write(diffImage, "png", df);
                    System.out.println("Image file showing differences is saved as " + df.getPath());
                }
                i++;
            }
        }
        return (diffImage == null);
    }

    public static boolean compareAndSaveDifference(File file1, File file2) throws Exception {

        // getParent() is null for a bare file name, which yields the prefix "null" followed by the
        // separator.
        String dfName = file1.getParent() + System.getProperty("file.separator") + "diff";
        // The extension includes the dot, for example "a/b.png" gives ".png". A path without a dot
        // makes lastIndexOf return -1, and substring then throws.
        String ext = file1.getPath().substring(file1.getPath().lastIndexOf("."));
        return compareAndSaveDifference(file1, file2, dfName, ext);
    }
    
    /**
     * Compares the two image files. Any difference is displayed on a mask file
     * with the size of the original first image.
     * @param  file1 - first image file
     * @param  file2 - second image file
     * @param  maskFileName - mask file name without extension that is generated from difference. (ex: "whats_diff")
     * @param  ext - common extension of file1, and file2. This is used as extension for maskFileName. (ex: ".png")
     * @return the comparison result
     * @throws Exception
     */
    public static boolean compareAndMaskWithDifference(File file1, File file2, String maskFileName, String ext) throws Exception {

        BufferedImage diffImage = compare(file1, file2);
        if (diffImage == null) {
            return true;
        }

        // The mask is applied to the first image only, so changed pixels show their colour from
        // file1 and all other pixels are black.
        BufferedImage maskedImage = maskFile(file1, diffImage);
        boolean nameFound = false;
        int i = 1;
        // Uses the same numbering scheme as compareAndSaveDifference: mask1, mask2 and so on.
        while (!nameFound) {
            File df = new File(maskFileName + i + ext);
            if (!df.exists()) {
                nameFound = true;
                ImageIO.write(maskedImage, "png", df);
                System.out.println("Image file showing differences is saved as " + df.getPath());
            }
            i++;
        }
        return false;
    }

    public static boolean compareAndMaskWithDifference(File file1, File file2) throws Exception {

        String dfName = file1.getParent() + System.getProperty("file.separator") + "mask";
        String ext = file1.getPath().substring(file1.getPath().lastIndexOf("."));
        return compareAndMaskWithDifference(file1, file2, dfName, ext);
    }
    
    public static BufferedImage compare(File file1, File file2) throws Exception {

        BufferedImage image1 = ImageIO.read(file1);
        BufferedImage image2 = ImageIO.read(file2);
        // A read failure is only reported, and the null image then fails inside
        // compare(BufferedImage, BufferedImage).
        if (image1 == null || image2 == null) {
            System.out.println("Image read failed, unrecognized image format.");
        }
        return compare(image1, image2);
    }

    public static BufferedImage compare(BufferedImage image1, BufferedImage image2) {

        int w = image1.getWidth();
        int h = image1.getHeight();
        // A size mismatch is only a warning. Both images are read using the first image's size, so
        // a smaller second image makes getRGB throw.
        if (w != image2.getWidth() || h != image2.getHeight()) {
            System.out.println("Warning: Images are not the same size.");
        }

        System.out.print("Comparing images...");
        int rawData1[] = new int[w * h];
        // getRGB returns ARGB ints row by row with scansize w, so the pixel at (x, y) is at index
        // y*w+x. Pixels are compared including their alpha.
        image1.getRGB(0, 0, w, h, rawData1, 0, w);
        int rawData2[] = new int[w * h];
        image2.getRGB(0, 0, w, h, rawData2, 0, w);
        int difference = 0;
        // w*h is an int product and can overflow for very large images.
        for (int i = 0; i < w * h; i++) {
            if (rawData1[i] != rawData2[i]) {
                difference++;
            }
        }
        System.out.println("done.");

        if (difference == 0) {
            System.out.println("Images are completely the same.");
            // Null is the "identical" signal that all callers rely on.
            return null;
        }

        // The result is a percentage: for example, 50 differing pixels out of 100x100 gives 50 /
        // (10000 * 0.01) = 0.5%.
        System.out.println("Difference: " + ((float) difference / (w * h * 0.01)) + "%");
        System.out.print("Writing difference to image file...");
        int[] rawData = new int[w * h];
        for (int i = 0; i < w * h; i++) {
            if (rawData1[i] != rawData2[i]) {
                // Opaque white marks a differing pixel and opaque black marks an equal one.
                // maskFile tests for exactly 0xFFFFFFFF.
                rawData[i] = 0xFFFFFFFF;
            } else {
                rawData[i] = 0xFF000000;
            }
        }
        // The difference image has the size of the first image.
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, rawData, 0, w);
        System.out.println("done.");
        return image;
    }

    public static BufferedImage maskFile(File f, BufferedImage mask) throws Exception {

        BufferedImage image = ImageIO.read(f);
        if (image == null) {
            System.out.println("Image read failed, unrecognized image format.");
        }
        return maskFile(image, mask);
    }

    /**
     * Reads the mask with the image's size, so a mask smaller than the image makes getRGB throw.
     */
    public static BufferedImage maskFile(BufferedImage image, BufferedImage mask) {

        int w = image.getWidth();
        int h = image.getHeight();
        System.out.print("Masking image...");

        int[] rawData = new int[w * h];
        image.getRGB(0, 0, w, h, rawData, 0, w);
        int[] rawDataMask = new int[w * h];
        mask.getRGB(0, 0, w, h, rawDataMask, 0, w);

        int[] rawDataMasked = new int[w * h];
        for (int i = 0; i < w * h; i++) {

            // Only opaque-white mask pixels keep the original colour. Any other value, including
            // non-opaque white, becomes opaque black.
            if (rawDataMask[i] == 0xFFFFFFFF) {
                rawDataMasked[i] = rawData[i];
            } else {
                rawDataMasked[i] = 0xFF000000;
            }
        }

        BufferedImage maskedImage = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        maskedImage.setRGB(0, 0, w, h, rawDataMasked, 0, w);
        System.out.println("done.");
        return maskedImage;

    }

}
