package dortatia.dnd;

import java.awt.Image;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Transfers an image as {@link DataFlavor#imageFlavor}. The flavour is offered even while the
 * image is still null, so that a subclass can make the image when it is first asked for.
 */
public class ImageTransferable implements Transferable
{
    private static final DataFlavor[] FLAVORS = { DataFlavor.imageFlavor };

    private Image image;

    public ImageTransferable(Image image)
    {
        this.image = image;
    }

    public Image getImage()
    {
        return image;
    }

    public void setImage(Image image)
    {
        this.image = image;
    }

    @Override
    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
    {
        if (!DataFlavor.imageFlavor.equals(flavor))
            throw new UnsupportedFlavorException(flavor);

        return image;
    }

    @Override
    public DataFlavor[] getTransferDataFlavors()
    {
        return FLAVORS.clone();
    }

    @Override
    public boolean isDataFlavorSupported(DataFlavor flavor)
    {
        return DataFlavor.imageFlavor.equals(flavor);
    }
}
