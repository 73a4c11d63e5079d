(function () {
  // Reads the timetable grid: the first cell of a row is its section, columns 1-7 are Monday-Sunday.
  var table = document.querySelector("table[id*='ScheduleList1_dg_dt']");
  if (!table) return "[]";
  var courses = [];
  var rows = table.querySelectorAll("tr");
  for (var r = 0; r < rows.length; r++) {
    var cells = rows[r].querySelectorAll("td, th");
    var section = parseInt((((cells[0] && cells[0].innerText) || "").match(/第?[ \t]*([0-9]+)[ \t]*節?/) || [])[1], 10);
    if (isNaN(section)) continue;
    for (var c = 1; c < cells.length && c <= 7; c++) {
      var lines = (cells[c].innerText || "").split(/\n+/).map(function (s) { return s.trim(); }).filter(Boolean);
      if (lines.length === 0) continue;
      var last = lines.length > 1 ? lines[lines.length - 1].split(/\s+/) : [];
      var isRoom = last.length === 1 && /^[A-Za-z]{1,2}[0-9]{3,4}$/.test(last[0]);
      courses.push({
        courseName: lines.length > 1 ? lines.slice(0, -1).join(" ") : lines[0],
        teacher: last.length > 1 ? last.slice(0, -1).join(" ") : (last.length === 1 && !isRoom ? last[0] : undefined),
        classroom: last.length > 1 || isRoom ? last[last.length - 1] : undefined,
        dayOfWeek: c, startSection: section, endSection: section
      });
    }
  }
  return JSON.stringify(courses);
})()
