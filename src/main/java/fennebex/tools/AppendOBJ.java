/*
 * Merges one or more shape models into a single model on disk. main reads leading flags, takes the
 * first remaining argument as the output path and the rest as inputs. It then loads each input as
 * OBJ or VTK, optionally decimates it and cuts it down to its boundary, and places it in a VTK
 * append filter slot by slot. Once all slots are filled the filter runs once, and its output is
 * saved as VTK when --vtk or --boundary is given, otherwise as OBJ.
 */
package fennebex.tools;

import fennebex.util.NativeLibraryLoader;

import edu.jhuapl.saavtk.util.PolyDataUtil;

import java.util.ArrayList;

import vtk.vtkAppendPolyData;
import vtk.vtkObjectBase;
import vtk.vtkPolyData;

public class AppendOBJ implements FENNEBEXTool
{
	/**
	 * Used only to print the description texts from the static main.
	 */
	private final static AppendOBJ defaultObj = new AppendOBJ();

    @Override
	public String shortDescription()
	{
        String description = "Combine multiple shape files (OBJ or VTK format) into one.";
        return description;
	}

    @Override
	public String fullDescription()
	{
        String description =
		ToolsVersion.getVersionString() +
		"\n" +
		"\n" +
		"This program takes 1 or more OBJ or VTK files and combines together into a single OBJ or VTK file.\n" +
		"\n" +
		"Usage: AppendOBJ [options] <output-obj-file> <input-obj-file1> [<input-obj-file2> ...]\n"+
		"\n"+
		"Where:\n"+
		"  <output-obj-file> = path to output OBJ (or VTK if --boundary is set) file created by this program\n"+
		"  <input-obj-fileN> = path to Nth input OBJ file\n"+
		"\n"+
		"Options:\n"+
		"  --vtk                   = Read and save files in VTK format rather than OBJ.\n"+
		"  --boundary              = only save out boundary. If set, boundary is saved out in VTK format,\n"+
		"                            not OBJ, even if --vtk option is not given.\n"+
		"  --decimate <percentage> = decimate polydata by <percentage>. Percentage must be between 0 and 1.\n"+
		"                            For example, if <percentage> is 0.99, then the polydata is decimated to\n"+
		"                            1 percent of its original size.\n"+
		"";
        return description;
	}

	public static void main(String[] args) throws Exception
	{
		boolean vtkFormat = false;
		boolean boundaryOnly = false;
		boolean decimate = false;
		// Read only when --decimate is given, which replaces it with the argument that follows the
		// flag.
		double decimationPercentage = 0.99;
		int i = 0;
		for (i = 0; i < args.length; i++)
		{
			if (args[i].equals("-shortDescription"))
			{
				System.out.println(defaultObj.shortDescription());
				System.exit(0);
			}
			else if (args[i].equals("--vtk"))
			{
				vtkFormat = true;
			}
			else if (args[i].equals("--boundary"))
			{
				boundaryOnly = true;
			}
			else if (args[i].equals("--decimate"))
			{
				decimate = true;
				++i;
				decimationPercentage = Double.parseDouble(args[i]);
			}
			else
			{
				// Flag parsing stops at the first argument that is not a known flag; that argument
				// and all after it are positional. Example: "--vtk out.vtk a.vtk b.vtk" stops with
				// i at 1, leaving 3 positional arguments.
				break;
			}
		}

		final int numberRequiredArgs = 2;
		// An output path and at least one input are needed; otherwise the usage text is printed
		// and the process exits with status 1.
		if ((args.length - i) < numberRequiredArgs)
		{
			System.out.println(defaultObj.fullDescription());
			System.exit(1);
		}



		NativeLibraryLoader.loadVtkLibraries();

		String outfile = args[i++];

		ArrayList<String> infiles = new ArrayList<String>();

		for (; i < args.length; ++i)
		{
			 infiles.add(args[i]);
		}

		vtkAppendPolyData append = new vtkAppendPolyData();
		// With user-managed inputs the number of slots is fixed up front and each slot is filled
		// by index below, so SetNumberOfInputs must come before SetInputDataByNumber.
		append.UserManagedInputsOn();
		append.SetNumberOfInputs(infiles.size());
		for (i = 0; i < infiles.size(); ++i)
		{
			System.out.println("loading " + infiles.get(i) + " " + (i + 1) + " / " + infiles.size());
			vtkPolyData polydata = null;
			if (vtkFormat)
			{
				polydata = PolyDataUtil.loadVTKShapeModel(infiles.get(i));
			}
			else
			{
				polydata = PolyDataUtil.loadOBJShapeModel(infiles.get(i));
			}

			if (decimate)
			{
				PolyDataUtil.decimatePolyData(polydata, decimationPercentage);
			}

			if (boundaryOnly)
			{
				vtkPolyData boundary = new vtkPolyData();
				PolyDataUtil.getBoundary(polydata, boundary);
				boundary.GetCellData().SetScalars(null);
				// Copying the boundary back into polydata means the same object is the one
				// appended; its cell scalars are cleared before the copy.
				polydata.DeepCopy(boundary);
			}



			append.SetInputDataByNumber(i, polydata);
			// Asks both the JVM and the VTK object manager to collect unreferenced objects after
			// each load.
			System.gc();
            vtkObjectBase.JAVA_OBJECT_MANAGER.gc(false);
		}

		append.Update();

		if (vtkFormat || boundaryOnly)
		{
			PolyDataUtil.saveShapeModelAsVTK(append.GetOutput(), outfile);
		}
		else
		{
			PolyDataUtil.saveShapeModelAsOBJ(append.GetOutput(), outfile);
		}
	}
}
