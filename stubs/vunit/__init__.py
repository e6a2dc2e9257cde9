"""Stand-in for the Python package VUnit, with the members that the quick fix's script calls. Its vunit_lib
is the files in vhdl/: NAME_<standard>.vhd for that VUNIT_VHDL_STANDARD only, any other file always."""
import os
import re
from glob import glob
from types import SimpleNamespace


class VUnit:
    @classmethod
    def from_argv(cls, compile_builtins=True):
        return cls()

    def __init__(self):
        self._project = self
        self._files = []

    def add_builtins(self):
        standard = os.environ.get("VUNIT_VHDL_STANDARD", "2008")
        for name in sorted(glob(os.path.join(os.path.dirname(os.path.abspath(__file__)), "vhdl", "*.vhd"))):
            match = re.search(r"_(93|2002|2008)\.vhd$", name)
            if not match or match.group(1) == standard:
                self._files.append(SimpleNamespace(library=SimpleNamespace(name="vunit_lib"), name=name))

    def get_lint_files(self):
        return self._files

    def save_project_info_csv(self, output_path, library_names):
        rows = "".join(f"{f.library.name},{f.name}\n" for f in self._files if f.library.name in library_names)
        with open(os.path.join(output_path, "project_info.csv"), "w") as out:
            out.write(rows)
        print(rows, end="")
